/*
 * Tests state-machine rules by rewriting the common.xml of a character package before the engine
 * loads it. engineWith copies the package zip from the test server's data into the app's package
 * directory, entry by entry. On the way it swaps one literal piece of common.xml, then selects
 * that package in the preferences and creates the engine. Each test then drives taps or
 * notification events through the engine's core and waits for the expected state names.
 */
package com.norlaren.android.advisor.states;

import android.app.Application;
import android.preference.PreferenceManager;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.service.EngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;

/** The state machine on a character package whose common.xml a test changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StatesTest extends Host {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        // quiet_enabled is switched off so the expected states are not held back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enabled", true)
                .putBoolean("quiet_enabled", false).commit();
    }

    /** The engine on the stand-in's cat package, with one piece of its common.xml replaced. */
    private EngineService engineWith(String piece, String replacement) throws Exception {
        // The directory may not exist yet in a fresh Robolectric app, so mkdirs() creates it
        // before the zip is written into it.
        File packages = new File(CharacterManager.getSaveFilePath(app));
        packages.mkdirs();
        try (ZipFile source = new ZipFile(new File(server.data, "char.1.com.example.cat.obb"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(packages, "char.1.com.example.cat.obb")))) {
            for (Enumeration<? extends ZipEntry> entries = source.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // A fresh entry carrying only the name is written, so size and checksum are
                // computed from the bytes actually written. That matters because the replaced
                // common.xml differs in length from the source.
                out.putNextEntry(new ZipEntry(entry.getName()));
                byte[] bytes = source.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("common.xml")) {
                    String common = new String(bytes, "UTF-8");
                    // If the package's XML no longer holds the exact piece, the test fails here
                    // instead of running against an unchanged file.
                    assertTrue(common.contains(piece));
                    // String.replace swaps every occurrence of the piece, not only the first.
                    bytes = common.replace(piece, replacement).getBytes("UTF-8");
                }
                out.write(bytes);
            }
        }
        // The package is selected only after the zip is closed by try-with-resources, so
        // createEngine reads a complete file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CharacterManager.PREFS, "com.example.cat").commit();
        return createEngine(app);
    }

    @Test
    public void aTriggerWhoseSwitchesAllShareOneTargetTakesItEachTime() throws Exception {
        // Doubling the tap switch gives two switches with the same trigger and the same target.
        EngineService engine = engineWith("<switch trigger=\"tap\" name=\"tap\"/>",
                "<switch trigger=\"tap\" name=\"tap\"/><switch trigger=\"tap\" name=\"tap\"/>");
        // Two rounds show the target is taken each time, not only on the first tap.
        for (int i = 0; i < 2; i++) {
            awaitState(engine, "idle", 3000);
            engine.getCore().onTap(0, 0, false);
            awaitState(engine, "tap", 3000);
        }
    }

    @Test
    public void aTapOnAHeldEventGoesOnWhenTheTargetHasNoNotificationSwitch() throws Exception {
        // Besides swapping the flags value, the replacement gives announce's tap switch the target
        // name tap.
        EngineService engine = engineWith("<state name=\"announce\" flags=\"138\" sound=\"notify.ogg\">\n        <switch trigger=\"end\"/>\n        <switch trigger=\"tap\"/>",
                "<state name=\"announce\" flags=\"522\" sound=\"notify.ogg\">\n        <switch trigger=\"end\"/>\n        <switch trigger=\"tap\" name=\"tap\"/>");
        // A pooled event is updated with the Calendar trigger and handed straight to the core,
        // with no calendar watcher involved.
        engine.getCore().onEvent(NotificationEventPool.getInstance().acquire().update(StateSwitchTrigger.Calendar, 0, 0), 0);
        awaitState(engine, "announce", 3000);
        engine.getCore().onTap(0, 0, false);
        awaitState(engine, "tap", 3000);
    }
}
