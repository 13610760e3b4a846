/*
 * Robolectric tests of the character catalogue against the Host server: the list's rows, read from
 * its adapter as "title: state", change as a package file appears in the save path and as the
 * server's catalogue revision goes up. When the server stops, an error text is shown. A download
 * survives the info screen being left twice, and a downloaded character can be selected, which
 * gives the engine a new Core that plays the package's sounds. setUp enables the engine with
 * sounds on and quiet time off, so played sounds can be checked.
 */
package com.norlaren.android.advisor.character;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CharactersTest extends Host {
    private Application app;
    private EngineService engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enabled", true)
                .putBoolean("pref_sounds", true).putBoolean("quiet_enabled", false).commit();
        engine = createEngine(app);
    }

    /**
     * Kept so that the next openList ends this screen before building another one.
     */
    private ActivityController<CharacterListActivity> shownList;

    /** The catalogue screen; the one opened before is left first, as the user would. */
    private ListView openList() {
        if (shownList != null) shownList.pause().stop().destroy();
        shownList = Robolectric.buildActivity(CharacterListActivity.class).setup();
        CharacterListActivity list = shownList.get();
        // Polls up to 40 × 50 ms = 2 s for the loading view to hide.
        for (int t = 0; t < 40 && list.findViewById(R.id.layoutLoading).getVisibility() == View.VISIBLE; t++) idle(50);
        return list.findViewById(R.id.listCharacters);
    }

    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textTitle)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.textState)).getText());
        }
        return rows;
    }

    @Test
    public void catalogueListsTheCharactersWithTheirStates() throws Exception {
        assertEquals(List.of("Dog: Active", "Cat: Not downloaded"), rows(openList()));

        File packages = new File(CharacterManager.getSaveFilePath(app));
        packages.mkdirs();
        // Copying the package from the server's data into the save path marks Cat "Ready" without
        // a download.
        Files.copy(new File(server.data, "char.1.com.example.cat.obb").toPath(), new File(packages, "char.1.com.example.cat.obb").toPath());
        assertEquals(List.of("Dog: Active", "Cat: Ready"), rows(openList()));

        File catalogue = new File(server.data, "characters.xml");
        // Raising the server's revision from 1 to 2 makes the local revision-1 package "Outdated".
        Files.write(catalogue.toPath(), new String(Files.readAllBytes(catalogue.toPath()))
                .replace("<revision>1</revision>", "<revision>2</revision>").getBytes());
        assertEquals(List.of("Dog: Active", "Cat: Outdated"), rows(openList()));

        stopServer();
        shownList.pause().stop().destroy();
        CharacterListActivity list = Robolectric.buildActivity(CharacterListActivity.class).setup().get();
        // After stopServer a fresh list gets 1.5 s to fail and show the failure text.
        idle(1500);
        assertEquals(app.getString(R.string.characters_list_failed), ((TextView) list.findViewById(R.id.textProgress)).getText().toString());
    }

    /** The user leaves the screen twice while a download runs: each stop cancels it, once. */
    @Test
    public void leavingTheScreenTwiceDuringADownload() {
        // Position 1 is the Cat row, the character not yet downloaded.
        openList().performItemClick(null, 1, 1);
        ActivityController<CharacterInfoActivity> info = Robolectric.buildActivity(CharacterInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        info.get().findViewById(R.id.buttonDownload).performClick();
        // Two stop cycles while the download runs.
        info.pause().stop().start().resume().pause().stop();
        // Back on the screen: once the task has ended, it offers the download again, or the
        // character if the download had already finished.
        info.start().resume();
        View download = info.get().findViewById(R.id.buttonDownload);
        View select = info.get().findViewById(R.id.buttonSelect);
        // Polls up to 100 × 50 ms = 5 s.
        for (int t = 0; t < 100 && !download.isShown() && !select.isShown(); t++) idle(50);
        assertTrue(download.isShown() || select.isShown());
    }

    /** On a Russian phone: the package has no sounds-ru, so its sounds/ files play. */
    @Test
    @Config(qualifiers = "ru-w360dp-h640dp-xxhdpi")
    public void downloadedCharacterIsSelectedAndTheEngineRunsItsPackage() {
        ListView list = openList();
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        CharacterInfoActivity info = Robolectric.buildActivity(CharacterInfoActivity.class, open).setup().get();
        info.findViewById(R.id.buttonDownload).performClick();
        // Waits up to 3 s for the download to finish and the select button to appear.
        for (int t = 0; t < 60 && !info.findViewById(R.id.buttonSelect).isShown(); t++) idle(50);
        assertTrue(info.findViewById(R.id.buttonSelect).isShown());
        assertTrue(new File(CharacterManager.getSaveFilePath(app), "char.1.com.example.cat.obb").isFile());

        Core before = engine.getCore();
        info.findViewById(R.id.buttonSelect).performClick();
        idle(300);
        // Selecting the character replaces the engine's Core.
        assertNotSame(before, engine.getCore());
        assertEquals("com.example.cat", PreferenceManager.getDefaultSharedPreferences(app).getString(CharacterManager.PREFS, null));

        // The package's own sound plays from the zip.
        engine.getCore().onTap(0, 0, false);
        awaitState(engine, "tap", 3000);
        idle(200);
        assertEquals("RU", engine.getCurrentLocale());
        assertFalse(sounds.isEmpty());
        // Any "Failed to get stream" entry under the EngineService tag fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EngineService")) {
            assertFalse(item.msg, item.msg.startsWith("Failed to get stream"));
        }
    }
}
