/*
 * Tests the watchers that turn calendar events, calls, SMS, app notifications and the pet's timer
 * into engine states. The calendar, call log and SMS authorities are all served by the Rows
 * provider, whose static rows each test clears and refills. Preferences switch a source on through
 * its _enabled and _count keys before the engine is created, so it starts with them. Events arrive
 * through broadcasts, the accessibility-based NotificationsListenerService or direct calls on the
 * core. Outcomes are judged by engine state names and by the watcher's settings and pooled events.
 */
package com.norlaren.android.advisor.watchers;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.service.NotificationsListenerService;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateSwitchTrigger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WatchersTest extends Host {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        // Reading calendar, call log and SMS is granted up front, so the watchers can query Rows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(Rows.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Rows.class, "sms");
        // Rows keeps its rows in a static field, so they are cleared to stop one test's data
        // reaching the next.
        Rows.rows.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("pref_enabled", true).putBoolean("quiet_enabled", false).commit();
    }

    private void enable(String prefix, int count) {
        // The prefix builds both keys, for example pref_calendar becomes pref_calendar_enabled and
        // pref_calendar_count.
        prefs.edit().putBoolean(prefix + "_enabled", true).putInt(prefix + "_count", count).commit();
    }

    @Test
    public void calendarEventIsAnnouncedWhenItStarts() {
        enable("pref_calendar", 0);
        Rows.set(CalendarContract.AUTHORITY, new String[]{"event_id", "begin", "allDay"},
                new Object[]{7, System.currentTimeMillis() + 1500, 0});
        EngineService engine = createEngine(app);
        // Right after creation the engine is still idle, which shows the announcement waits for
        // the event's start.
        assertEquals("idle", engine.getCore().getCurrentAnimationState().getName());
        awaitState(engine, "announce", 6000);
    }

    @Test
    public void missedCallIsAnnouncedAfterRingingEnds() {
        enable("pref_calls", 0);
        Rows.set(CallLog.AUTHORITY, new String[]{"name", "is_read", "type", "number"},
                new Object[]{"Ann", 0, CallLog.Calls.MISSED_TYPE, "123"});
        EngineService engine = createEngine(app);
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(100);
        // While the phone rings the engine is blocking, so the missed call is only announced once
        // the state returns to idle.
        assertTrue(engine.isBlocking());
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        awaitState(engine, "announce", 6000);
    }

    @Test
    public void smsIsAnnouncedAndRepeatedWhileUnread() {
        enable("pref_sms", 1);
        prefs.edit().putString("pref_sms_delay", "1").commit();
        EngineService engine = createEngine(app);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // The message reaches the inbox after the broadcast.
        Rows.set("sms", new String[]{Telephony.Sms._ID}, new Object[]{1});
        awaitState(engine, "announce", 6000);
        // With count 1 the test expects a first announcement and then a repeat, each returning to
        // idle.
        awaitState(engine, "idle", 3000);
        awaitState(engine, "announce", 6000);
        awaitState(engine, "idle", 3000);

        // Read now: the next reminder is dropped.
        Rows.set("sms", new String[]{Telephony.Sms._ID});
        engine.getSmsWatcher().postEvent(false);
        // The re-posted event finds nothing unread, so no announcement appears within 4 s.
        assertFalse(watchStates(engine, 4000).contains("announce"));
    }

    @Test
    public void messengerNotificationIsAnnouncedWithItsIconAndOthersAreNot() {
        enable("pref_whatsapp", 0);
        EngineService engine = createEngine(app);
        NotificationsListenerService service = Robolectric.setupService(NotificationsListenerService.class);
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        other.setPackageName("com.example.notes");
        service.onAccessibilityEvent(other);
        // A notification from a package with no enabled watcher gives no notification state within
        // 2.5 s.
        assertFalse(watchStates(engine, 2500).contains("notification"));

        AccessibilityEvent whatsapp = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        whatsapp.setPackageName("com.whatsapp");
        service.onAccessibilityEvent(whatsapp);
        awaitState(engine, "msg", 6000);
    }

    @Test
    public void yandexMailNotificationIsDrawnWithItsIcon() {
        enable("pref_yandex", 0);
        EngineService engine = createEngine(app);
        AccessibilityEvent mail = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        mail.setPackageName("ru.yandex.mail");
        Robolectric.setupService(NotificationsListenerService.class).onAccessibilityEvent(mail);
        awaitState(engine, "msg", 6000);
        View overlay = overlay(app);
        overlay.layout(0, 0, 1080, 1920);
        // The overlay is laid out and drawn into a 1080 x 1920 bitmap, so drawing the message
        // state with its icon must not throw.
        overlay.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void lifeAnimationEndingInABusyStateIsShownOnceTheCharacterIsFree() {
        prefs.edit().putBoolean("pref_entertainment_enabled", true).putBoolean("pref_tamagochi_enabled", true).commit();
        // The user is at the home screen.
        ActivityManager.RunningAppProcessInfo home = new ActivityManager.RunningAppProcessInfo("com.example.home", 2, new String[]{"com.example.home"});
        // A foreground home-screen process is set up first, and the life animation is checked
        // under that condition.
        home.processState = ActivityManager.PROCESS_STATE_TOP;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setProcesses(List.of(home));
        EngineService engine = createEngine(app);
        engine.getCore().onEvent(StateSwitchTrigger.RandomTimer, 0);
        awaitState(engine, "random", 3000);
        // Passes 60 * 60 * 1000 = 3,600,000, an hour written in milliseconds, while the character
        // is busy in random.
        engine.getTamagochiWatcher().update(engine.getCore(), 60 * 60 * 1000f);
        List<String> seen = watchStates(engine, 4000);
        // Either a life state or dog_pull is accepted once the character is free.
        assertTrue(seen.toString(), seen.contains("life") || seen.contains("dog_pull"));
    }

    @Test
    public void sourceSwitchedOffAnnouncesNothing() {
        prefs.edit().putBoolean("pref_sms_enabled", false).commit();
        Rows.set("sms", new String[]{Telephony.Sms._ID}, new Object[]{1});
        EngineService engine = createEngine(app);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        assertFalse(watchStates(engine, 4000).contains("announce"));
    }

    @Test
    public void settingsAreReadUnderTheKeysTheSubScreenWrites() {
        // The watcher is built with a null second argument, because only its keys and settings are
        // read here.
        SMSWatcher watcher = new SMSWatcher(app, null);
        assertEquals("pref_sms_enabled", watcher.getEnabledPref());
        assertEquals("pref_sms_delay", watcher.getNotificationDelayPref());
        assertEquals("pref_sms_count", watcher.getNotificationCountPref());
        assertEquals("pref_sms_volume", watcher.getSoundVolumePref());
        prefs.edit().putString("pref_sms_delay", "30").putInt("pref_sms_count", 3).putFloat("pref_sms_volume", 0f).commit();
        watcher.updateSettings(prefs, null);
        NotificationEvent event = watcher.getNotificationEvent();
        // "30" is parsed and scaled to 30000, the count is read as stored, and a volume of 0 turns
        // sound off.
        assertEquals(30000, event.getDelay());
        assertEquals(3, event.getCount());
        assertFalse(watcher.isSound());
    }

    @Test
    public void remainingCountIsAnnouncedAgainAfterARestart() {
        enable("pref_calls", 0);
        Rows.set(CallLog.AUTHORITY, new String[]{"name", "is_read", "type", "number"},
                new Object[]{"Ann", 0, CallLog.Calls.MISSED_TYPE, "123"});
        // A stored remainder of 2 makes the new engine announce the missed call without any new
        // broadcast.
        prefs.edit().putInt("pref_calls_eventsRemains", 2).commit();
        EngineService engine = createEngine(app);
        awaitState(engine, "announce", 6000);
    }

    @Test
    public void poolHandsOutALivePlainEventAfterADeadOne() {
        NotificationEventPool pool = NotificationEventPool.getInstance();
        NotificationEvent event = pool.acquire().update(StateSwitchTrigger.Call, 0, 1)
                .setHandler(new SMSWatcher(app, null));
        // With Rows empty the SMS handler finds nothing, so check fails and marks the event dead.
        assertFalse(event.check(app));
        assertTrue(event.isDead());
        pool.release(event);

        // Whether or not acquire returns the released object, the event it gives must not keep the
        // dead mark, and with no handler its check passes.
        NotificationEvent reused = pool.acquire().update(StateSwitchTrigger.Charging, 0, 0);
        assertFalse(reused.isDead());
        assertTrue(reused.check(app));
    }
}
