/*
 * Tests the questionnaire that lengthens the trial. submit opens SettingsActivity_ with the
 * questionnaire flag set, as its notification would. It then sets the four spinners, presses the
 * positive button and returns the activity. awaitPosts polls until the test server has received
 * the expected number of posts. The trial length is read from UpgradeManager before and after.
 */
package com.norlaren.android.advisor.utils;

import android.app.Application;
import android.app.Dialog;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.SettingsActivity_;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.view.QuestionnaireView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class QuestionnaireTest extends Host {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        // A fixed ANDROID_ID lets the test check the posted device id and lets the second test
        // present the same device twice.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
    }

    /** Opens the questionnaire as its notification does, picks the answers and submits them. */
    private SettingsActivity_ submit(int... positions) {
        // mShowQuestionnarie(true) makes the activity open the questionnaire dialog itself once it
        // is set up.
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class, SettingsActivity_.intent(app).mShowQuestionnarie(true).get()).setup().get();
        idle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        QuestionnaireView view = dialog.findViewById(R.id.questionnaire);
        int[] ids = {R.id.quest1, R.id.quest2, R.id.quest3, R.id.quest4};
        for (int i = 0; i < ids.length; i++) {
            ((Spinner) view.findViewById(ids[i]).findViewById(R.id.spinner)).setSelection(positions[i]);
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        return settings;
    }

    private void awaitPosts(int count) {
        // Polls at most 100 times 50 ms, about five seconds. The extra 300 ms then lets the app
        // handle the server's answer.
        for (int t = 0; t < 100 && server.questionnaires.size() < count; t++) idle(50);
        idle(300);
    }

    @Test
    public void acceptedAnswersProlongTheTrialOnce() {
        UpgradeManager trial = UpgradeManager.getInstance(app, (AdvisorApplication) app);
        int days = trial.getTrialDaysRemains();
        SettingsActivity_ settings = submit(0, 2, 1, 2);
        awaitPosts(1);
        Map<String, String> posted = server.questionnaires.get(0);
        assertEquals("1", posted.get("q01"));
        assertEquals("3", posted.get("q02"));
        assertEquals("2", posted.get("q03"));
        assertEquals("3", posted.get("q04"));
        assertEquals("device-1", posted.get("androidId"));
        assertTrue(new SharedPrefsManager_(app).questionnaireSent().get());
        // Accepted answers add seven days to the trial.
        assertEquals(days + 7, trial.getTrialDaysRemains());
        // The open settings screen shows the new days.
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).getListView();
        // The list must be measured and laid out so RecyclerView binds its rows. Otherwise
        // trialText is not found. 1080 x 1920 is 360 x 640 dp at xxhdpi.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(app.getString(R.string.trial_days_5, days + 7), ((TextView) list.findViewById(R.id.trialText)).getText().toString());

        // Once questionnaireSent is true, a second submission posts nothing, so the server count
        // stays at 1.
        submit(1, 1, 1, 1);
        idle(1000);
        assertEquals(1, server.questionnaires.size());
    }

    @Test
    public void aDeviceTheServerHasSeenIsRefusedAndTheTrialStays() {
        submit(0, 0, 0, 0);
        awaitPosts(1);
        // Reinstalled on the same device: the app's data is gone, the device id stays.
        new SharedPrefsManager_(app).edit().questionnaireSent().put(false).apply();
        newProcess();
        UpgradeManager trial = UpgradeManager.getInstance(app, (AdvisorApplication) app);
        int days = trial.getTrialDaysRemains();
        submit(0, 0, 0, 0);
        awaitPosts(2);
        assertEquals(2, server.questionnaires.size());
        // The server got the second post, but its refusal leaves the sent flag false and the trial
        // days unchanged.
        assertFalse(new SharedPrefsManager_(app).questionnaireSent().get());
        assertEquals(days, trial.getTrialDaysRemains());
    }
}
