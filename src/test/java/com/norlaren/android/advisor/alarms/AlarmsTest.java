/*
 * Robolectric tests of the alarm feature: the Monday-first day bitmask, finding and firing the
 * next alarm, storing alarms in the default shared preferences and reading them back, quiet-time
 * intervals, and the full path from the alarm list through the alarm settings screen to the
 * engine's tick. setUp prepares the phone through Host and reloads AlarmManager with its static id
 * counter at 0, so every test begins from a freshly loaded alarm list. Days and minutes are taken
 * from the current clock through today() and minutesNow(). update is then called with a time half
 * a day or a day ahead, and the test checks what its StateHandler receives.
 */
package com.norlaren.android.advisor.alarms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.QuietTimeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AlarmsTest extends Host {
    /**
     * 86,400,000 ms, used to move update times a day or half a day past now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Loading here makes AlarmManager.getInstance() in each test return the list just loaded.
        reload();
    }

    /** The alarm list as a new process loads it. */
    private AlarmManager reload() throws Exception {
        newProcess();
        // With the static counter back at 0, the fresh-id checks in
        // alarmsAreStoredAndReloadedAndNewOnesTakeFreshIds cannot pass on a count left over from
        // before the reload.
        Field lastId = AlarmManager.class.getDeclaredField("lastId");
        lastId.setAccessible(true);
        lastId.set(null, 0);
        return AlarmManager.getInstance(app);
    }

    /**
     * Today's index in the Monday-first coding: 0 for Monday through 6 for Sunday, as
     * daysAreCodedMondayFirst asserts.
     */
    private static int today() {
        return DaysOfWeek.convertDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Minutes since local midnight, 0..1439; 07:05 gives 425, the form that setTime and the
     * quiet_* start and end keys take.
     */
    private static int minutesNow() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Allows every switch and records each NotificationEvent, so a test can count what one update
     * call delivered; trigger events are dropped.
     */
    private static class Events implements StateHandler {
        final List<NotificationEvent> events = new ArrayList<>();

        @Override
        public boolean canSwitch(StateSwitchTrigger trigger) {
            return true;
        }

        @Override
        public void onEvent(NotificationEvent event, int flags) {
            events.add(event);
        }

        @Override
        public void onEvent(StateSwitchTrigger trigger, int flags) {
        }
    }

    @Test
    public void daysAreCodedMondayFirst() {
        // 31 is 0b0011111: bits 0..4, Monday to Friday.
        DaysOfWeek weekdays = new DaysOfWeek(31);
        assertArrayEquals(new boolean[]{true, true, true, true, true, false, false}, weekdays.getBooleanArray());
        assertEquals(0, DaysOfWeek.convertDayOfWeek(Calendar.MONDAY));
        assertEquals(6, DaysOfWeek.convertDayOfWeek(Calendar.SUNDAY));
        // Setting Sunday (bit 6) and clearing Monday (bit 0) turns 0b0011111 into 0b1011110, which
        // is 94.
        weekdays.set(6, true);
        weekdays.set(0, false);
        assertEquals(0b1011110, weekdays.getCoded());
        assertEquals("Tuesday, Wednesday, Thursday, Friday, Sunday", weekdays.toString(app, true));
        // 0x7F sets all seven day bits.
        assertEquals("Every day", new DaysOfWeek(0x7F).toString(app, false));
        assertEquals("Never", new DaysOfWeek(0).toString(app, true));
        assertFalse(new DaysOfWeek(0).isRepeatSet());
    }

    @Test
    public void nextAlarmIsFoundOnItsDay() throws Exception {
        AlarmManager manager = AlarmManager.getInstance();
        Alarm alarm = manager.createAlarm();
        alarm.setEnabled(true);
        // Only tomorrow, at the current minute: not today, and not before tomorrow.
        DaysOfWeek days = new DaysOfWeek(0);
        // The % 7 wraps Sunday (6) round to Monday (0).
        days.set((today() + 1) % 7, true);
        alarm.setRepeat(days);
        alarm.setTime(minutesNow());
        manager.onAlarmListChanged();
        Events handler = new Events();
        createEngine(app);

        // Half a day ahead is still before tomorrow's occurrence, so nothing fires. A day plus 61
        // s lands one to two minutes past tomorrow's alarm minute, whatever second the test starts
        // at.
        manager.update(System.currentTimeMillis() + DAY / 2, handler);
        assertTrue(handler.events.isEmpty());
        manager.update(System.currentTimeMillis() + DAY + 61 * 1000, handler);
        assertEquals(1, handler.events.size());
        assertEquals(StateSwitchTrigger.Alarm, handler.events.get(0).getTrigger());
    }

    @Test
    public void alarmsAreStoredAndReloadedAndNewOnesTakeFreshIds() throws Exception {
        AlarmManager manager = AlarmManager.getInstance();
        Alarm first = manager.createAlarm();
        Alarm second = manager.createAlarm();
        second.setTime(7 * 60 + 5);
        second.setRepeat(new DaysOfWeek(3));
        second.setNotificationsCount(2);
        manager.onAlarmListChanged();
        // An id whose stored alarm is gone loads with the defaults.
        prefs.edit().putString("ids_", prefs.getString("ids_", "") + ",9").commit();

        manager = reload();
        // The default repeat of an alarm loaded without data reads as "Every day".
        assertEquals("Every day", manager.getAlarm(9).getComment(app));
        Alarm loaded = manager.getAlarm(second.getId());
        // 7 * 60 + 5 = 425 minutes is shown as "7:05".
        assertEquals("7:05", loaded.getTitle());
        // 3 sets bits 0 and 1, Monday and Tuesday.
        assertEquals(3, loaded.getRepeat().getCoded());
        assertEquals(2, loaded.getNotificationsCount());
        Alarm created = manager.createAlarm();
        assertNotEquals(first.getId(), created.getId());
        assertNotEquals(second.getId(), created.getId());
    }

    @Test
    public void quietTimeAcrossMidnightAndAtTheWeekend() {
        int now = minutesNow();
        QuietTimeManager quiet = new QuietTimeManager();
        // Weekdays from a minute ago round midnight to just before: every day counts as a weekday.
        prefs.edit().putBoolean("quiet_enabled", true).putString("quiet_weekdays_days", "127")
                .putInt("quiet_weekdays_start", (now + 1439) % 1440).putInt("quiet_weekdays_end", (now + 1438) % 1440).commit();
        // With now = 600 the interval runs from 599 across midnight to 598, so 600 lies inside it.
        quiet.updateSettings(prefs, null);
        assertTrue(quiet.isQuietTime());

        // Today is not a weekday: the weekend interval, which ends before now, applies.
        prefs.edit().putString("quiet_weekdays_days", String.valueOf(0x7F & ~(1 << today())))
                .putInt("quiet_weekend_start", (now + 1380) % 1440).putInt("quiet_weekend_end", (now + 1439) % 1440).commit();
        // With now = 600 the weekend interval is 540..599 and ends a minute before now. For now
        // below 60 the start wraps to the previous evening, and the interval still ends at now -
        // 1.
        quiet.updateSettings(prefs, null);
        assertFalse(quiet.isQuietTime());

        prefs.edit().putBoolean("quiet_enabled", false).commit();
        // This time the changed key is passed rather than null.
        quiet.updateSettings(prefs, "quiet_enabled");
        assertFalse(quiet.isQuietTime());
    }

    @Test
    public void alarmAddedInTheListIsEditedAndFiresThroughTheEnginesTick() throws Exception {
        // Start 0 and end 1439 cover every minute on both weekdays and weekends, so the tick below
        // always happens inside quiet time.
        prefs.edit().putBoolean("pref_enabled", true).putBoolean("quiet_enabled", true)
                .putInt("quiet_weekdays_start", 0).putInt("quiet_weekdays_end", 1439)
                .putInt("quiet_weekend_start", 0).putInt("quiet_weekend_end", 1439).commit();
        EngineService engine = createEngine(app);
        ActivityController<AlarmsActivity_> list = Robolectric.buildActivity(AlarmsActivity_.class).setup();
        // The id of the new alarm comes back as the "id" extra of the started intent, which is
        // read further down.
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_alarms_add));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmSettings_.class.getName(), edit.getComponent().getClassName());

        ActivityController<AlarmSettings_> settings = Robolectric.buildActivity(AlarmSettings_.class, edit).setup();
        AlarmSettingsFragment fragment = (AlarmSettingsFragment) ((FragmentActivity) settings.get())
                .getSupportFragmentManager().getFragments().get(0);
        // Clicking "enabled" switches the new alarm on. The screen is then finished and taken
        // through pause, stop and destroy, as leaving it would, before the alarm is read back.
        fragment.findPreference("enabled").performClick();
        settings.get().finish();
        settings.pause().stop().destroy();

        Alarm alarm = AlarmManager.getInstance().getAlarm(edit.getIntExtra("id", -1));
        assertTrue(alarm.isEnabled());
        list.resume();
        ListView listView = list.get().findViewById(R.id.listView);
        // 1080x1920 is the 360x640 dp xxhdpi screen in pixels (3 px per dp); without a size the
        // adapter's rows are not laid out.
        listView.measure(0, 0);
        listView.layout(0, 0, 1080, 1920);
        // Row 0 is the only alarm in the list.
        TextView title = listView.getAdapter().getView(0, null, listView).findViewById(R.id.mdAlarmTitle);
        assertEquals(alarm.getTitle(), title.getText().toString());

        // The alarm is at the current minute: the tick a day later fires it, with sound in quiet time.
        recordSounds();
        // The engine's Core is passed as the handler, so the alarm event goes through the engine;
        // awaitState allows up to 6 s for the "alarm" state.
        AlarmManager.getInstance().update(System.currentTimeMillis() + DAY + 61 * 1000, engine.getCore());
        awaitState(engine, "alarm", 6000);
        idle(200);
        assertFalse(sounds.isEmpty());
    }
}
