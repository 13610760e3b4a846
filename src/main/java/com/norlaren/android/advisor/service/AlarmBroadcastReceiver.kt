/*
 * Runs the app's repeating timed checks as chains of one-shot exact alarms. onReceive routes each
 * broadcast by its action string to a handler, and most handlers re-arm their own alarm through
 * resetAlarm. Battery checks repeat every minute until the charge reaches 100%. At that point they
 * send a FullCharge event and cancel the alarm kept in BatteryBroadcastReceiver. Weather repeats
 * daily, and the game repeats after a user-chosen number of minutes. onReceive must assign
 * mContext and prefs before any handler runs, because every handler reads them.
 */
package com.norlaren.android.advisor.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.states.NotificationEventPool
import com.norlaren.android.advisor.states.StateSwitchTrigger
import com.norlaren.android.advisor.utils.APIHelper

import java.util.Calendar

/**
 * Each alarm is identified by its action string plus its request code. resetAlarm and
 * BatteryBroadcastReceiver rebuild the same pair, so re-arming or cancelling reaches the existing
 * alarm instead of creating another.
 */
const val ACTION_ALARM_BATTERY = "com.norlaren.android.advisor.ACTION_ALARM_BATTERY"
const val ACTION_ALARM_GAME = "com.norlaren.android.advisor.ACTION_ALARM_GAME"
const val ACTION_ALARM_MESSAGING = "com.norlaren.android.advisor.ACTION_ALARM_MESSAGING"
const val ACTION_ALARM_NOTIFY_TRIAL = "com.norlaren.android.advisor.ACTION_ALARM_NOTIFY_TRIAL"
const val ACTION_ALARM_WEATHER = "com.norlaren.android.advisor.ACTION_ALARM_WEATHER"
const val CODE_ALARM_BATTERY = 2
const val CODE_ALARM_GAME = 4
const val CODE_ALARM_MESSAGING = 1
const val CODE_ALARM_NOTIFY_TRIAL = 5
const val CODE_ALARM_WEATHER = 3

class AlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        // Without a running EngineService the broadcast is dropped and nothing re-arms the alarm,
        // so that chain stops here.
        if(EngineService.getInstance() == null)
            return
        mContext = context.applicationContext
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        var upgBlock = true
        // If the check throws IllegalStateException the flag stays true, and battery, weather and
        // the game all stay off: each needs the flag false.
        try{ upgBlock = EngineService.getInstance()!!.isUpgradeManagerBlocked() } catch (e: IllegalStateException) { }
        // The weather and game alarms also need this preference. When it is off they fire once and
        // are not re-armed.
        val entertainment = prefs.getBoolean("pref_entertainment_enabled", false)
        intent ?: throw NullPointerException()
        /*** Set battery alarm ***/
        if (intent.action == ACTION_ALARM_BATTERY && upgBlock!=true)
            alarmBattery()
        /*** Set weather forecast alarm ***/
        else if (intent.action == ACTION_ALARM_WEATHER && upgBlock!=true && entertainment)
            alarmWeather()
        /*** Set game alarm ***/
        else if (intent.action == ACTION_ALARM_GAME && upgBlock!=true && entertainment)
            alarmGame()
        /*** Set notification of trial/update ***/
        else if(intent.action == ACTION_ALARM_NOTIFY_TRIAL) {
            // The extra is required here; planNotification stores it under the key "string".
            alarmNotifyTrial(intent.getStringExtra("string")!!)
        }
    }

    private fun alarmNotifyTrial(s: String) {
        val builder = NotificationCompat.Builder(mContext, EngineService.channel_id)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Дог - помощник")
            .setContentText(s)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tag and id are fixed, so each new trial notification replaces the one already shown
        // instead of stacking.
        notificationManager.notify("advisor", 0, builder.build())
    }

    private lateinit var mContext: Context

    lateinit var prefs: SharedPreferences

    private fun alarmBattery() {        //Check charge level
        val batteryIntent = mContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Example: level 73 and scale 100 give 73.0. toInt truncates, so 99.6 counts as 99 and the
        // check is re-armed.
        val batteryPct: Float = (level / scale.toFloat()) * 100
        if (batteryPct.toInt() == 100) { //If level=100%
            EngineService.getInstance()!!.getStateHandler().onEvent(NotificationEventPool.getInstance().acquire()
                ?.update(StateSwitchTrigger.FullCharge, 0, 0)!!.setStartTrigger(null).setSoundVolume(1.0f), 0)
            // The cancel is wrapped because the lateinit fields may never have been assigned in
            // this process. In that case reading them throws, and the exception is ignored.
            try { BatteryBroadcastReceiver.batteryAlarmManager.cancel(BatteryBroadcastReceiver.batteryPendingIntent) }
            catch(e:Exception){ }
        } else {
            // The battery level is checked again one minute later.
            resetAlarm(CODE_ALARM_BATTERY, ACTION_ALARM_BATTERY, 60 * 1000L, mContext)
        }
    }

    private fun alarmWeather() {
        // The coordinates are stored as strings. When none are saved, the literal "null" is passed
        // on.
        val lat = prefs.getString("location_lat", "null")!!
        val lon = prefs.getString("location_lon", "null")!!
        APIHelper.getWeather(lat, lon, 1, mContext)
        resetAlarm(CODE_ALARM_WEATHER, ACTION_ALARM_WEATHER, 24 * 60 * 60 * 1000L, mContext)
    }

    private fun alarmGame() {
        EngineService.getInstance()!!.getStateHandler().onEvent(NotificationEventPool.getInstance().acquire()
            ?.update(StateSwitchTrigger.GameStart, 0, 0)!!.setStartTrigger(null).setSoundVolume(1.0f), 0)
        // The preference holds minutes as a string. The default 180 gives 1000 * 60 * 180 =
        // 10,800,000 ms, which is three hours. A non-numeric value makes toLong throw.
        val delay = 1000 * 60 * prefs.getString(mContext.getString(R.string.pref_chooseDelay), "180")!!.toLong()
        resetAlarm(CODE_ALARM_GAME, ACTION_ALARM_GAME, delay, mContext)
    }

    /*** Reset alarm for event ***/
    private fun resetAlarm(code: Int, action: String, delay: Long, context: Context) {
        val mIntent = Intent(context, AlarmBroadcastReceiver::class.java)
        mIntent.action = action
        // With flags 0 and the same code, action and target, getBroadcast returns the matching
        // PendingIntent if one exists. setExact with it then replaces the earlier alarm rather
        // than adding a second one.
        val mAlarmSender = PendingIntent.getBroadcast(context, code, mIntent, 0)
        val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed realtime counts from boot, including time asleep, so wall-clock changes do not
        // shift the alarm, and the WAKEUP type wakes the device.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, mAlarmSender)
    }


    companion object {
        var lastReceivedText = ""

        /**
         * Schedules the trial notification text for 10:00 local time on the next day. Seconds and
         * milliseconds are kept from the current time. Example: a call at 15:42:10 on day 100
         * targets day 101 at 10:00:10.
         */
        fun planNotification(context: Context, str:String) {
            val mIntent = Intent(context, AlarmBroadcastReceiver::class.java)
            mIntent.action = ACTION_ALARM_NOTIFY_TRIAL
            mIntent.putExtra("string", str)

            val mAlarmSender = PendingIntent.getBroadcast(context, CODE_ALARM_NOTIFY_TRIAL, mIntent, 0)
            val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val cal = Calendar.getInstance()
            // Calendar is lenient by default, so adding one day past the end of the year moves
            // into the next year.
            cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)+1)
            cal.set(Calendar.HOUR_OF_DAY, 10)
            cal.set(Calendar.MINUTE, 0)
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.timeInMillis, mAlarmSender)
            cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)+1)
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.timeInMillis, mAlarmSender)
        }
    }
}
