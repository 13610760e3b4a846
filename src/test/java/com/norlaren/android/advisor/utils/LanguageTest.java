/*
 * Checks how the app picks its language, and that a language change made in settings reaches both
 * the screens and the engine's sound loading. The default-language test changes the JVM-wide
 * default Locale, and an @After hook restores it for later tests. The switch test picks a language
 * from the settings dialog and recreates the activity. It then reads the engine's log lines to see
 * which sound files it loaded.
 */
package com.norlaren.android.advisor.utils;

import android.app.Application;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.activity.SettingsActivity_;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateSwitchTrigger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LanguageTest extends Host {

    @After
    public void resetLocale() {
        // Locale.setDefault is global to the JVM, so without this reset one test's language would
        // leak into the next.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void defaultLanguageIsTheDevicesWhenListedElseTheFilesDefault() {
        LocaleSupport support = LocaleSupport.getInstance(RuntimeEnvironment.getApplication());
        Locale.setDefault(new Locale("ru"));
        // The device locale is read on each call. Russian and English are returned as RU and EN,
        // while German falls back to EN.
        assertEquals("RU", support.getDefaultLangCode());
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("EN", support.getDefaultLangCode());
        Locale.setDefault(Locale.GERMAN);
        assertEquals("EN", support.getDefaultLangCode());
    }

    private List<String> soundsLoaded() {
        List<String> loaded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EngineService")) {
            // 15 is the length of "Loading sound: ", so the substring leaves only the path, for
            // example "sounds-ru/bark.ogg".
            if (item.msg.startsWith("Loading sound: ")) loaded.add(item.msg.substring(15));
        }
        return loaded;
    }

    @Test
    public void switchToRussianReachesTheScreensAndTheEnginesSounds() {
        Application app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        Locale.setDefault(Locale.ENGLISH);
        new com.norlaren.android.advisor.utils.SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quiet_enabled", false).commit();
        ActivityController<SettingsActivity_> settings = Robolectric.buildActivity(SettingsActivity_.class).setup();
        EngineService engine = startEngine(app);
        // Gives the engine time to start and load before the screen is read.
        idle(300);

        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals("Calls", screen.findPreference("pref_calls").getTitle().toString());
        screen.findPreference("pref_locale").performClick();
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle(300);
        // The titles only change after recreation, when the fragment reloads its resources in the
        // new language.
        settings.recreate();
        idle(300);
        screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals("Звонки", screen.findPreference("pref_calls").getTitle().toString());
        assertEquals("RU", engine.getCurrentLocale());

        // bark.ogg has a Russian recording; notify.ogg has only the common one.
        engine.getCore().onTap(0, 0, false);
        awaitState(engine, "tap", 3000);
        engine.getCore().onEvent(NotificationEventPool.getInstance().acquire().update(StateSwitchTrigger.Call, 0, 0), 0);
        awaitState(engine, "announce", 6000);
        idle(200);
        List<String> loaded = soundsLoaded();
        assertTrue(loaded.toString(), loaded.contains("sounds-ru/bark.ogg"));
        assertTrue(loaded.toString(), loaded.contains("sounds/notify.ogg"));
    }
}
