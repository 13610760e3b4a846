/*
 * Robolectric tests of the settings screens, driven through the launched activity's topmost
 * preference fragment. open clicks a preference by key and waits, dialog takes the latest dialog,
 * and ok presses its positive button and waits. Each test checks the value stored in the default
 * shared preferences under the key that watchers and comparers read, and where it matters, the
 * effect on the engine. setUp marks setup as performed through SharedPrefsManager_ before
 * launching the screen and starting the engine.
 */
package com.norlaren.android.advisor.fragment;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.HelpActivity;
import com.norlaren.android.advisor.activity.SettingsActivity_;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.PriorityComparer;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsTest extends Host {
    private Application app;
    private SharedPreferences prefs;
    private FragmentActivity settings;
    private EngineService engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        settings = (FragmentActivity) launch(app);
        engine = startEngine(app);
        idle(300);
    }

    private PreferenceFragmentCompat screen() {
        List<Fragment> fragments = settings.getSupportFragmentManager().getFragments();
        // The last fragment is the screen shown most recently, so after open has entered a
        // sub-screen, lookups use that sub-screen.
        return (PreferenceFragmentCompat) fragments.get(fragments.size() - 1);
    }

    private void open(String key) {
        screen().findPreference(key).performClick();
        idle(300);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void masterSwitchBlocksAndUnblocksTheEngine() {
        open("pref_enabled");
        assertFalse(prefs.getBoolean("pref_enabled", true));
        // The engine blocks while the master switch is off.
        assertTrue(engine.isBlocking());
        open("pref_enabled");
        assertFalse(engine.isBlocking());
    }

    @Test
    public void smsSubScreenStoresDelayCountAndVolumeUnderTheWatchersKeys() {
        open("pref_sms");
        assertEquals(app.getString(R.string.settings_sms_title), settings.getTitle().toString());
        open("pref_sms_enabled");
        assertTrue(prefs.getBoolean("pref_sms_enabled", false));

        open("pref_sms_delay");
        ListView rows = dialog().getListView();
        // A row handed back for reuse shows the row asked for.
        View reused = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
        // The radio buttons are looked up by an id equal to their row: id 1 in row 1 and id 2 in
        // row 2.
        assertEquals(app.getResources().getStringArray(R.array.delay_entries)[1], ((RadioButton) reused.findViewById(1)).getText().toString());
        rows.getAdapter().getView(2, null, rows).findViewById(2).performClick();
        ok(dialog());
        // Row 2's value is stored as the string "60".
        assertEquals("60", prefs.getString("pref_sms_delay", null));
        // OK without a click keeps it.
        open("pref_sms_delay");
        ok(dialog());
        assertEquals("60", prefs.getString("pref_sms_delay", null));

        // The count's picker keeps a picked value within 0..10.
        open("pref_sms_count");
        NumberPicker picker = dialog().findViewById(R.id.number_preference_numberPicker);
        int old = picker.getValue();
        // 15 is past the maximum, so the picker holds at most 10.
        picker.setValue(15);
        assertTrue(picker.getValue() <= 10);
        // NumberPicker.setValue notifies no listener, so the change is passed to the listener by
        // hand.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
        ok(dialog());
        assertEquals(picker.getValue(), prefs.getInt("pref_sms_count", -1));

        RecyclerView list = screen().getListView();
        list.measure(0, 0);
        // Without a size the RecyclerView binds no children to search; 1080x1920 is the screen in
        // pixels.
        list.layout(0, 0, 1080, 1920);
        SeekBar slider = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            SeekBar found = list.getChildAt(i).findViewById(R.id.slider_preference_seekbar);
            if (found != null) slider = found;
        }
        slider.setProgress(40);
        // The value is stored on release of the slider; the assertion shows progress 40 stored as
        // 0.4.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(0.4f, prefs.getFloat("pref_sms_volume", -1), 0.001f);

        // The watcher reads the stored settings again, with no single key named.
        engine.getSmsWatcher().updateSettings(prefs, null);
        assertTrue(engine.getSmsWatcher().isSound());
    }

    @Test
    public void quietTimeTakesItsTimesFromThePickerAndItsDaysFromTheRepeatDialog() {
        open("quietTime");
        open("quiet_weekdays_start");
        TimePicker time = dialog().findViewById(R.id.timepicker_preference_timePicker);
        time.setHour(23);
        time.setMinute(15);
        ok(dialog());
        // 23 * 60 + 15 = 1395 minutes.
        assertEquals(23 * 60 + 15, prefs.getInt("quiet_weekdays_start", -1));
        assertEquals("23:15", screen().findPreference("quiet_weekdays_start").getSummary().toString());

        open("quiet_weekdays_days");
        ListView days = dialog().getListView();
        days.measure(0, 0);
        days.layout(0, 0, 1080, 1920);
        // Clicking row 5 (Saturday in the Monday-first order) leaves bits 0..5 set: 0b0111111 =
        // 63.
        days.performItemClick(days.getChildAt(5), 5, 5);
        ok(dialog());
        assertEquals("63", prefs.getString("quiet_weekdays_days", null));
    }

    /** The screen is recreated, as on a rotation, while a dialog is open: the dialog still works. */
    @Test
    public void dialogsOutliveARecreatedScreen() {
        // Pairs of sub-screen key and the dialog's key within it.
        String[][] dialogs = {{"quietTime", "quiet_weekdays_start"}, {"quietTime", "quiet_weekdays_days"},
                {"pref_sms", "pref_sms_delay"}, {"pref_sms", "pref_sms_count"}};
        for (String[] keys : dialogs) {
            ActivityController<SettingsActivity_> controller = Robolectric.buildActivity(SettingsActivity_.class).setup();
            settings = controller.get();
            open(keys[0]);
            open(keys[1]);
            // The screen is recreated while the dialog is open; ok then goes to whatever dialog is
            // latest after the recreation.
            controller.recreate();
            idle(300);
            ok(dialog());
        }
    }

    /** The guide's list of messengers shows the delay stored for the apps it is given. */
    @Test
    public void messengerListLoadsTheValuesStoredForItsApps() {
        MessengerListSettingsFragment fragment = MessengerListSettingsFragment_.builder().build();
        settings.getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, fragment).commitNow();
        Set<String> keys = Collections.singleton(app.getString(R.string.whatsapp));
        // This first call makes the screen list its preferences, so the delay preference can be
        // found.
        fragment.setVisiblePreferences("", keys, null);
        ListPreference delay = null;
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            if (fragment.getPreferenceScreen().getPreference(i) instanceof ListPreference) delay = (ListPreference) fragment.getPreferenceScreen().getPreference(i);
        }
        // The value is written directly, and the preferences are shown again so they load it.
        prefs.edit().putString(delay.getKey(), "300").commit();
        fragment.setVisiblePreferences("", keys, null);
        assertEquals("300", delay.getValue());
    }

    @Test
    public void listPreferenceStoresThePickedEntry() {
        open("pref_tamagochi");
        open("pref_tamagochi_random");
        // Row 0 is stored as "30".
        dialog().getListView().performItemClick(null, 0, 0);
        idle(100);
        assertEquals("30", prefs.getString("pref_tamagochi_random", null));
    }

    @Test
    public void priorityOrderRoundTrip() {
        open("pref_priority");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The priority dialog's list is the first child of its android.R.id.custom container.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        // Calls move one place up the list.
        list.performItemClick(null, 3, 3);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);

        StateSwitchTrigger[] order = PriorityComparer.getPriorityPreferences(prefs);
        assertEquals(StateSwitchTrigger.Call, order[2]);
        assertEquals(StateSwitchTrigger.Message, order[3]);
        PriorityComparer comparer = new PriorityComparer();
        comparer.updateSettings(prefs, null);
        // After the swap, the comparer built from the stored order gives Message the larger
        // priority number.
        assertTrue(comparer.getPriority(StateSwitchTrigger.Message) > comparer.getPriority(StateSwitchTrigger.Call));
    }

    @Test
    public void helpOpensAnAnswerOnATap() {
        open("pref_help");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        LinearLayout layout = help.findViewById(R.id.layoutHelp);
        View answer = layout.getChildAt(1);
        assertEquals(View.GONE, answer.getVisibility());
        // Tapping the question (child 0) shows its answer (child 1).
        layout.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
    }
}
