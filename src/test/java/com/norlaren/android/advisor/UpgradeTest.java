/*
 * Robolectric tests of UpgradeManager's trial and purchase handling. trialEndingIn writes a
 * 16-byte trial file to the app's files folder, the end time followed by the start time, each as 8
 * bytes from Utils.longToByteArray. It then sets the trialStarted flag and calls restart, which
 * clears the singletons with newProcess so that getInstance builds a new manager from that file.
 * Tests check remaining days, blocking and prolonging, what the alarms preference does after the
 * trial, a purchase flow with nothing bought, and that offer plans one reminder or shows one
 * questionnaire notification no matter how often it is called.
 */
package com.norlaren.android.advisor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.android.vending.billing.IInAppBillingService;
import com.norlaren.android.advisor.activity.SettingsActivity_;
import com.norlaren.android.advisor.popup.PopupDialog;
import com.norlaren.android.advisor.service.AlarmBroadcastReceiver;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.upgrade.Utils;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends Host {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
    }

    /** A trial that started earlier: its end as the app keeps it, and a new process reading it. */
    private UpgradeManager trialEndingIn(long ms) throws Exception {
        // now is read once, so the stored start and end are exactly ms apart.
        long now = System.currentTimeMillis();
        byte[] data = new byte[16], half = new byte[8];
        // The 8-byte buffer is reused for both values, and each is copied into its half of data
        // before being overwritten.
        Utils.longToByteArray(now + ms, half);
        System.arraycopy(half, 0, data, 0, 8);
        Utils.longToByteArray(now, half);
        System.arraycopy(half, 0, data, 8, 8);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "trial"))) {
            out.write(data);
        }
        new SharedPrefsManager_(app).edit().trialStarted().put(true).apply();
        // The file and the flag must exist before restart, because the new manager reads them when
        // it is created.
        return restart();
    }

    private UpgradeManager restart() {
        newProcess();
        // Robolectric creates the manifest's application class, so the cast to AdvisorApplication
        // holds.
        UpgradeManager manager = UpgradeManager.getInstance(app, (AdvisorApplication) app);
        // 100 ms lets any work the new manager posted run before the test reads it.
        idle(100);
        return manager;
    }

    @Test
    public void freshInstallRunsTheWholeTrial() throws Exception {
        UpgradeManager manager = restart();
        // No trial file was written, so the remaining days equal the total.
        assertEquals(manager.getTrialDaysTotal(), manager.getTrialDaysRemains());
        assertFalse(manager.isBlocked());
    }

    @Test
    public void trialCountsDownExpiresAndIsProlonged() throws Exception {
        // 3.5 days left is reported as 4, so part of a day counts as a whole day.
        UpgradeManager manager = trialEndingIn(3 * DAY + DAY / 2);
        assertEquals(4, manager.getTrialDaysRemains());
        assertFalse(manager.isTrialExpired());

        // One second past the end gives 0 days, and the app is blocked though not bought.
        manager = trialEndingIn(-1000);
        assertEquals(0, manager.getTrialDaysRemains());
        assertTrue(manager.isBlocked());
        assertNotEquals(UpgradeManager.STATE_PURCHASED, manager.getCurrentState());

        manager.prolongTrial();
        assertEquals(7, manager.getTrialDaysRemains());
        assertFalse(manager.isBlocked());
    }

    @Test
    public void afterTheTrialTheAlarmsEntryOffersTheUpgrade() throws Exception {
        trialEndingIn(-1000);
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        FragmentActivity settings = (FragmentActivity) launch(app);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        // The queue is emptied so that assertNull below sees only what the click itself starts.
        shadowOf(app).clearNextStartedActivities();

        // After the trial, the alarms entry starts no activity and shows a PopupDialog fragment on
        // the settings screen instead.
        fragment.findPreference("pref_alarms").performClick();
        idle(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(settings.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PopupDialog));
    }

    @Test
    public void buyEndsUnpaidAndAForgedPurchaseIsRefused() throws Exception {
        UpgradeManager manager = trialEndingIn(DAY);
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.btnBuy)).performClick();
        idle(100);
        assertEquals(app.getResources().getStringArray(R.array.billing_results)[3],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNotEquals(UpgradeManager.STATE_PURCHASED, manager.getCurrentState());

        // A purchase with a product id and a signature string is handed in; refreshUpgradedState
        // returns 0 and does not accept it as bought.
        IInAppBillingService.Stub.setPurchaseForTesting("{\"productId\":\"upgrade\"}", "c2lnbmF0dXJl");
        assertEquals(0, manager.refreshUpgradedState());
        assertNotEquals(UpgradeManager.STATE_PURCHASED, manager.getCurrentState());
        // A cancelled buy result with no data returns 1.
        assertEquals(1, manager.onBuyActivityResult(android.app.Activity.RESULT_CANCELED, null));
    }

    @Test
    public void offerPlansTheReminderOnceThenOffersTheQuestionnaireOnce() throws Exception {
        // Too late for the reminder to ring before the end: none.
        UpgradeManager manager = trialEndingIn(DAY + DAY * 4 / 10);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        manager.offer();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With three days less a minute left, two calls to offer plan exactly one alarm.
        manager = trialEndingIn(3 * DAY - 60000);
        manager.offer();
        manager.offer();
        List<ShadowAlarmManager.ScheduledAlarm> planned = alarms.getScheduledAlarms();
        assertEquals(1, planned.size());
        // The reminder must ring before the trial ends.
        assertTrue(planned.get(0).triggerAtTime < System.currentTimeMillis() + 3 * DAY - 60000);
        // The alarm's PendingIntent carries an intent for AlarmBroadcastReceiver, with the
        // reminder text in its "string" extra.
        Intent reminder = shadowOf(planned.get(0).operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), reminder.getComponent().getClassName());
        assertEquals(app.getString(R.string.trial_reminder), reminder.getStringExtra("string"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // After the trial, two calls to offer post a single notification; tapping it opens
        // SettingsActivity_ with the questionnaire extra set.
        manager = trialEndingIn(-1000);
        manager.offer();
        manager.offer();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SettingsActivity_.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(SettingsActivity_.M_SHOW_QUESTIONNARIE_EXTRA, false));
    }
}
