/*
 * Tests the rate-it prompt, the newer-version check and the install-referrer report. The rate-it
 * flow puts a due schedule into the preferences, creates the engine, opens RateItActivity from the
 * posted notification's content intent, and presses one dialog button. The outcome is read from
 * the preferences, from the next started activity and from the manager the engine returns. The
 * version check is counted through requests to the test server, whose version.json the test
 * rewrites between launches.
 */
package com.norlaren.android.advisor.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norlaren.android.advisor.GoogleCampaignReceiver;
import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.RateItActivity;
import com.norlaren.android.advisor.service.EngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PromptsTest extends Host {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The engine's rate-it prompt, due now; one of the three answers pressed. */
    private RateItManager answer(int button) {
        // The schedule is set a second in the past, so the manager created with the engine finds
        // the prompt already due.
        prefs.edit().putLong(RateItManager.PREF_SCHEDULE, System.currentTimeMillis() - 1000).commit();
        EngineService engine = createEngine(app);
        // Exactly one notification is expected, posted on the engine's own channel.
        assertEquals(1, notifications().size());
        assertEquals(EngineService.channel_id, notifications().get(0).getChannelId());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(RateItActivity.class, open).setup();
        // The caller chooses the answer: BUTTON_POSITIVE rates, BUTTON_NEUTRAL asks later,
        // BUTTON_NEGATIVE declines.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(100);
        return engine.getRateItManager();
    }

    @Test
    public void rateOpensTheStorePageAndStopsAskingForThisVersion() {
        RateItManager manager = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // PREF_VERSION is read with -1 as its default, so 1 shows a version was recorded after
        // answering.
        assertEquals(1, prefs.getInt(RateItManager.PREF_VERSION, -1));
        ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        // With the version recorded, update() posts no new notification even after the old ones
        // are cancelled.
        manager.update();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void rateOnAPhoneWithoutAStoreClosesThePrompt() {
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, as on a
        // phone without a store. The answer must still be recorded.
        shadowOf(app).checkActivities(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt(RateItManager.PREF_VERSION, -1));
    }

    /** A fresh install asks a day after its first start, however often the engine restarts. */
    @Test
    public void firstPromptIsScheduledOnce() {
        new RateItManager(app, prefs);
        long first = prefs.getLong(RateItManager.PREF_SCHEDULE, 0);
        // The first schedule lies at least INTERVAL ahead, with 60 seconds of slack for slow runs.
        assertTrue(first >= System.currentTimeMillis() + RateItManager.INTERVAL - 60 * 1000);
        idle(100);
        new RateItManager(app, prefs);
        // A second manager keeps the stored schedule instead of pushing it back.
        assertEquals(first, prefs.getLong(RateItManager.PREF_SCHEDULE, 0));
    }

    @Test
    public void laterAsksAgainADayLater() {
        long before = System.currentTimeMillis();
        answer(DialogInterface.BUTTON_NEUTRAL);
        long schedule = prefs.getLong(RateItManager.PREF_SCHEDULE, 0);
        assertTrue(schedule >= before + RateItManager.INTERVAL);
        // Later leaves PREF_VERSION unset, so the prompt keeps coming.
        assertEquals(-1, prefs.getInt(RateItManager.PREF_VERSION, -1));
    }

    @Test
    public void noStopsAsking() {
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, prefs.getInt(RateItManager.PREF_VERSION, -1));
    }

    private int versionRequests() {
        return Collections.frequency(server.requests, "/version.json");
    }

    @Test
    public void newerVersionIsOfferedOnOpeningSettingsAtMostDaily() throws Exception {
        File data = new File(server.data, "version.json");
        Files.write(data.toPath(), "{\"version-code\": 1, \"version-name\": \"1.0\"}".getBytes());
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        launch(app);
        startEngine(app);
        // Two launches with the engine running make only one version request, and version code 1
        // brings no dialog.
        launch(app);
        idle(1000);
        assertEquals(1, versionRequests());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Files.write(data.toPath(), "{\"version-code\": 2, \"version-name\": \"2.0\"}".getBytes());
        // Removing PREF_LAST_UPDATE lifts the daily limit, so the next launch asks the server
        // again.
        prefs.edit().remove(VersionChecker.PREF_LAST_UPDATE).commit();
        launch(app);
        idle(1000);
        assertEquals(2, versionRequests());
        assertEquals(app.getString(R.string.version_update_available, "2.0"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        launch(app);
        idle(1000);
        // Launching again without clearing the limit makes no new request, so the count stays at
        // 2.
        assertEquals(2, versionRequests());
        // With checking switched off, even a cleared limit leads to no request.
        prefs.edit().remove(VersionChecker.PREF_LAST_UPDATE).putBoolean(VersionChecker.PREF_ENABLE, false).commit();
        launch(app);
        idle(1000);
        assertEquals(2, versionRequests());
    }

    @Test
    public void installReferrerReportsTheCampaignId() {
        GoogleCampaignReceiver receiver = new GoogleCampaignReceiver();
        // The referrer "utm_campaign=spring" yields the id spring. The second intent carries no
        // referrer, so it must add nothing to the reported list.
        receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_campaign=spring"));
        receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        idle(1000);
        assertEquals(Collections.singletonList("spring"), server.referrers);
        assertFalse(server.requests.isEmpty());
    }
}
