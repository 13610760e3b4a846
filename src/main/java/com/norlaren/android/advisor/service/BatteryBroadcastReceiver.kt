/*
 * Reacts to power-connected, power-disconnected and battery-low broadcasts, but only while the
 * "pref_battery" preference is on. On connect it sends a Charging event and, unless the battery is
 * already full, arms the one-minute battery alarm that AlarmBroadcastReceiver keeps re-arming. On
 * disconnect it cancels that alarm, and on low battery it sends a Discharge event. The alarm
 * manager and PendingIntent are kept in companion fields so that AlarmBroadcastReceiver can cancel
 * the same alarm once charging completes.
 */
package com.norlaren.android.advisor.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock

import androidx.preference.PreferenceManager

import com.norlaren.android.advisor.states.NotificationEventPool
import com.norlaren.android.advisor.states.StateSwitchTrigger
import com.norlaren.android.advisor.utils.Log

class BatteryBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if(EngineService.getInstance() == null || context == null)
            return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        if(!prefs.getBoolean("pref_battery", false)) {
            return
        }
        // The intent is only checked after the preference test, so a null intent throws only while
        // the feature is enabled.
        intent ?: throw NullPointerException()
        if(intent.action == Intent.ACTION_POWER_CONNECTED) {
            Log.i("Battery","triggered")
            val mIntent = Intent(context, AlarmBroadcastReceiver::class.java)
            batteryAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            mIntent.action = ACTION_ALARM_BATTERY
            // The request code and action match those used by AlarmBroadcastReceiver.resetAlarm,
            // so both receivers address one alarm.
            batteryPendingIntent = PendingIntent.getBroadcast(context, CODE_ALARM_BATTERY, mIntent, 0)
            // An event taken from the pool is updated to Charging at volume 1.0 and handed to the
            // state handler. A null from acquire throws here.
            EngineService.getInstance()!!.getStateHandler().onEvent(NotificationEventPool.getInstance().acquire()!!
                .update(StateSwitchTrigger.Charging, 0, 0).setStartTrigger(null).setSoundVolume(1.0f), 0)
            //Check charge level
            val batteryIntent:Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level:Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale:Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val batteryPct:Float = (level/scale.toFloat())*100
            // Example: 100/100 gives 100, so no alarm is set. 98/100 gives 98, so the first check
            // runs a minute later and AlarmBroadcastReceiver continues from there.
            if(batteryPct.toInt()!=100) { //If level!=100%
                val batteryAlarmTime = SystemClock.elapsedRealtime() + 60 * 1000
                batteryAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, batteryAlarmTime, batteryPendingIntent)
            }
        } else if(intent.action == Intent.ACTION_POWER_DISCONNECTED) {
            // The alarm may have been set before the process was restarted, so the fields are
            // set here too; the same code, action and receiver name the same alarm.
            batteryAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            batteryPendingIntent = PendingIntent.getBroadcast(context, CODE_ALARM_BATTERY,
                Intent(context, AlarmBroadcastReceiver::class.java).setAction(ACTION_ALARM_BATTERY), 0)
            try { batteryAlarmManager.cancel(batteryPendingIntent) }
            catch(e:Exception){ }
        } else if(intent.action == Intent.ACTION_BATTERY_LOW) {
            // No alarm is involved here. A Discharge event is sent each time the system delivers
            // the low-battery broadcast while the preference is on.
            EngineService.getInstance()!!.getStateHandler().onEvent(NotificationEventPool.getInstance().acquire()!!
                .update(StateSwitchTrigger.Discharge, 0, 0).setStartTrigger(null).setSoundVolume(1.0f), 0)
        }
    }

    companion object {
        /**
         * Assigned on ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED. Readers must tolerate
         * them being uninitialized.
         */
        lateinit var batteryAlarmManager: AlarmManager
        lateinit var batteryPendingIntent: PendingIntent
    }
}
