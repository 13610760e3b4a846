/*
 * Checks the engine's reactions to battery broadcasts, daily forecasts and the coin-guessing game,
 * plus how the settings screen stores a chosen location, all under Robolectric. Preferences that
 * switch these features on are committed before the engine is created, so it starts with them.
 * Battery and weather work is driven by firing the alarm intents by hand through
 * AlarmBroadcastReceiver, since shadowed alarms never fire on their own. The scheduled battery
 * recheck is read back from ShadowAlarmManager. Results are judged by the states the engine passes
 * through, gathered with awaitState and watchStates.
 */
package com.norlaren.android.advisor.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.activity.SettingsActivity_;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReactionsTest extends Host {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Created in setUp after the preferences are written, and shared by every helper and test in
     * the class.
     */
    private EngineService engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the values are stored before createEngine on the next
        // statement reads them.
        prefs.edit().putBoolean("pref_enabled", true).putBoolean("pref_battery", true)
                .putBoolean("pref_entertainment_enabled", true).putBoolean("weather", true).commit();
        engine = createEngine(app);
    }

    /**
     * The broadcast is sticky, so anyone reading ACTION_BATTERY_CHANGED later gets the latest
     * level. With a scale of 100 the level is a percentage: battery(50) means half charged.
     */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void batteryChargingFullAndLow() throws Exception {
        battery(50);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        awaitState(engine, "charging", 3000);
        battery(100);
        // Fires the saved recheck intent directly. It relies on charging having scheduled a
        // recheck alarm, so the level is re-read and now found at 100.
        new AlarmBroadcastReceiver().onReceive(app, batteryRecheck());
        awaitState(engine, "full_charge", 4000);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        awaitState(engine, "discharge", 4000);

        // Unplugged after the process was restarted since it was plugged in: the recheck stops.
        battery(50);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(100);
        // Clears the receiver's two static fields through reflection, as a fresh process would
        // leave them. set(null, null) works only because the fields are static. A renamed field
        // makes getDeclaredField throw, which fails the test.
        for (String field : new String[] {"batteryAlarmManager", "batteryPendingIntent"}) {
            java.lang.reflect.Field f = BatteryBroadcastReceiver.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(100);
        // With those handles gone, unplugging must still leave no battery alarm scheduled.
        assertNull(batteryRecheck());
    }

    /** The scheduled battery level check, if any. */
    private Intent batteryRecheck() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        Intent recheck = null;
        // Every scheduled alarm is scanned and the last battery one wins, so the result is null
        // when none is pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmBroadcastReceiverKt.ACTION_ALARM_BATTERY.equals(intent.getAction())) recheck = intent;
        }
        return recheck;
    }

    private List<String> forecastFor(String lat, String lon) {
        // The coordinates are committed before the weather alarm fires, so the receiver reads the
        // new place rather than the previous call's.
        prefs.edit().putString("location_lat", lat).putString("location_lon", lon).commit();
        new AlarmBroadcastReceiver().onReceive(app, new Intent(AlarmBroadcastReceiverKt.ACTION_ALARM_WEATHER));
        return watchStates(engine, 5000);
    }

    @Test
    public void forecastOfThunderOrRainGetsAReactionAndAClearOneNone() {
        // Each coordinate pair gets its own forecast from the test server. Two expect a storm or
        // rain state and the third expects neither.
        assertTrue(forecastFor("55.7", "37.6").contains("weather_thunder"));
        assertTrue(forecastFor("51.5", "-0.1").contains("weather_rain"));
        List<String> clear = forecastFor("30.0", "31.2");
        assertFalse(clear.contains("weather_rain") || clear.contains("weather_thunder"));
        // Three forecastFor calls must cause exactly three forecast requests. A retry or a cached
        // answer would change the count.
        assertEquals(3, Collections.frequency(server.requests, "/forecast/daily"));
    }

    @Test
    public void locationFromTheLocationServiceIsStored() throws Exception {
        // The permission is granted before the settings screen opens, so its location lookup is
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.1);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled and given a last known fix, and the geocoder is told to
        // answer with a single address.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address london = new Address(Locale.UK);
        london.setLocality("London");
        shadowOf(new Geocoder(app)).setFromLocation(Arrays.asList(london));

        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        ActivityController<SettingsActivity_> settings = Robolectric.buildActivity(SettingsActivity_.class).setup();
        chooseLocation(settings);
        assertEquals("51.5", prefs.getString("location_lat", null));
        assertEquals("-0.1", prefs.getString("location_lon", null));

        // The screen has recreated itself: a second choice stores the new place.
        here.setLatitude(48.9);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        chooseLocation(settings);
        assertEquals("48.9", prefs.getString("location_lat", null));
    }

    /** Weather, then Location; the screen recreates itself with the place chosen. */
    private void chooseLocation(ActivityController<SettingsActivity_> settings) {
        SettingsActivity_ before = settings.get();
        List<Fragment> fragments = before.getSupportFragmentManager().getFragments();
        ((PreferenceFragmentCompat) fragments.get(0)).findPreference("weatherSettingsScreen").performClick();
        idle(300);
        fragments = settings.get().getSupportFragmentManager().getFragments();
        ((PreferenceFragmentCompat) fragments.get(fragments.size() - 1)).findPreference("pref_chooseLocation").performClick();
        idle(500);
        // Choosing a location recreates the activity, so the controller now holds a new instance,
        // and the next call starts from that one.
        assertNotSame(before, settings.get());
    }

    private void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Arguments are down time, event time, action, x, y and meta state. The screen qualifier
        // gives 360dp at xxhdpi (3x), so it is 1080 px wide: x 100 lies in the left half and 1000
        // in the right.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 900, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, because the event was taken from the shared MotionEvent pool.
        event.recycle();
    }

    private List<String> playGuessing(float x) {
        new AlarmBroadcastReceiver().onReceive(app, new Intent(AlarmBroadcastReceiverKt.ACTION_ALARM_GAME));
        // The touch only counts as a guess once the game has reached game_3.
        awaitState(engine, "game_3", 5000);
        View overlay = overlay(app);
        // A DOWN followed by an UP at the same x makes one tap on the overlay.
        touch(overlay, MotionEvent.ACTION_DOWN, x);
        touch(overlay, MotionEvent.ACTION_UP, x);
        return watchStates(engine, 6000);
    }

    @Test
    public void coinGameShowsWhetherTheGuessWon() {
        // Left half: heads. A heads guess wins as heads or loses as tails.
        List<String> heads = playGuessing(100);
        assertEquals("game_middle", heads.get(0));
        assertTrue(heads.toString(), heads.contains("game_win_heads") || heads.contains("game_loose_tails"));

        // Waits for idle before the second round, so the new game alarm is not lost in the first
        // game's ending.
        awaitState(engine, "idle", 3000);
        List<String> tails = playGuessing(1000);
        assertTrue(tails.toString(), tails.contains("game_win_tails") || tails.contains("game_loose_heads"));
    }
}
