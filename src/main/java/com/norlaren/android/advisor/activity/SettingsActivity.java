/*
 * Main settings screen. onCreate builds a BlockManager list and asks UpgradeManager whether the
 * app is blocked, and both branches end in initRegularSettings. That method inflates the layout,
 * sends a start event, applies preference defaults and places a SettingsFragment_ in
 * settings_content. onStart closes the screen until setup has been performed. setNavigationManager
 * links a new NavigationManager and may start a tutorial, afterExtras can open the questionnaire
 * dialog, and onRequestPermissionsResult routes location results to a visible GuidedPrefsFragment
 * and logs SMS grant outcomes.
 */
package com.norlaren.android.advisor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.fragment.GuidedPrefsFragment;
import com.norlaren.android.advisor.fragment.SettingsFragment;
import com.norlaren.android.advisor.fragment.SettingsFragment_;
import com.norlaren.android.advisor.preferences.GetLocationPreference;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.upgrade.BlockManager;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.NavigationManager;
import com.norlaren.android.advisor.utils.QuestionnaireSender;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;
import com.norlaren.android.advisor.utils.VersionChecker;
import com.norlaren.android.advisor.view.QuestionnaireView;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class SettingsActivity extends BaseAppCompatActivity {

    private static final String TAG = "SettingsActivity";
    public static final String KEY_SHOW_QUESTIONNAIRE = "com.norlaren.android.advisor.activity.SettingsActivity.shq";
    SharedPrefsManager_ mPrefsManager;
    boolean mShowQuestionnarie;

    QuestionnaireSender mQuestionnaireSender;

    private static final int DIALOG_ID_QUESTIONNAIRE = 0;

    /**
     * Boolean extra read in onCreate; true selects the "ui_start_notification" event, and a
     * missing extra counts as false.
     */
    public static final String NOTIFICATION_EXTRA = "com.norlaren.advisor.advisor.NOTIFICATION_EXTRA";

    public NavigationManager mNavigationManager;

    public BlockManager blockManager;

    public SettingsActivity()
    {
        // Created in the constructor so it exists before onCreate calls createList.
        blockManager = new BlockManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdvisorApplication application = (AdvisorApplication) getApplication();
        UpgradeManager manager = UpgradeManager.getInstance(getApplicationContext(), application);
        // Runs before the blocked check, so both branches get the list.
        blockManager.createList(this);
        if (manager.isBlocked()) {
            initLockedSettings(application);
        } else {
            initRegularSettings(application, getIntent().getBooleanExtra(NOTIFICATION_EXTRA, false));
        }
    }

    @Override
    protected void onStart() {
        // onStart runs each time the activity becomes visible, so the setup check repeats on every
        // return, not just at creation.
        super.onStart();
        // if setup is not performed - we should not be here and go back
        if (!mPrefsManager.setupPerformed().get())
            finish();
    }

    void afterExtras() {
        if (mShowQuestionnarie)
            showQuestionnaire();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog: showDialog calls this only the first time for an id and reuses the
        // dialog after that.
        switch (id) {
            case DIALOG_ID_QUESTIONNAIRE:
                // Submit looks the QuestionnaireView up inside the dialog, since it comes from the
                // dialog's layout, not the activity's.
                return new AlertDialog.Builder(this)
                        .setView(R.layout.layout_questionnaire)
                        .setPositiveButton(R.string.questionnaire_submit,
                                (dialog, which) -> mQuestionnaireSender.sendQuest((QuestionnaireView) ((AlertDialog) dialog).findViewById(R.id.questionnaire)))
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showQuestionnaire() {
        showDialog(DIALOG_ID_QUESTIONNAIRE);
    }

    void setNavigationManager(NavigationManager navigationManager) {
        Log.d(TAG, "setNavigationManager() called with: navigationManager = [" + navigationManager + "]");
        // Passing the same instance again does nothing, so registration and the tutorial check run
        // once per new manager.
        if (mNavigationManager != navigationManager) {
            mNavigationManager = navigationManager;
            mNavigationManager.setMainActivity(this);
            mNavigationManager.startTutorialIfNeeded();
        }
    }

    void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
    }

    private void initRegularSettings(AdvisorApplication application, boolean startedFromNotification) {

        setContentView(R.layout.activity_settings);
        // Paired with the "ui_end" event in onStop, which fires every time the screen is hidden,
        // while this fires only on creation.
        application.sendEvent("ui", startedFromNotification ? "ui_start_notification" : "ui_start");

        // With readAgain false, defaults are written only the first time and never over values the
        // user already set; it runs before the fragment is added so the fragment reads them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        SettingsFragment settingsFragment = new SettingsFragment_();
        settingsFragment.setContentId(R.id.settings_content);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.settings_content, settingsFragment).commit();
        // When tryCreate reports true, the activity is recreated and this instance skips the
        // version check.
        if (EngineService.tryCreate(getApplicationContext()))
            recreate();
        else
            new VersionChecker(this).checkVersion(this);
    }

    private void initLockedSettings(AdvisorApplication application) {
        // Blocked state opens the same settings screen, always with the notification flag false.
        initRegularSettings(application, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            dismissDialog(DIALOG_ID_QUESTIONNAIRE);
        } catch (IllegalArgumentException e) {
            //it is okay - possibly dialog was not created
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        ((AdvisorApplication) getApplication()).sendEvent("ui", "ui_end");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == LOCATION_PERMISSIONS_REQUEST) {

            // retrieves prefs fragment
            GuidedPrefsFragment fragment = null;

            // Takes the first visible GuidedPrefsFragment; hidden ones are skipped.
            List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof GuidedPrefsFragment && f.isVisible()) {
                    fragment = (GuidedPrefsFragment) f;
                    break;
                }
            }

            // With no visible fragment, or no location preference in it, the failure goes to
            // Crashlytics and the result is dropped.
            if (fragment == null) {
                Crashlytics.logException(new Throwable("No suitable fragment found"));
                return;
            }

            GetLocationPreference getLocationPreference = (GetLocationPreference) fragment.findPreference(getString(R.string.pref_chooseLocation));

            if (getLocationPreference == null) {
                Crashlytics.logException(new Throwable("GetLocationPreference is null in SettingsActivity"));
                return;
            }

            // The preference receives the original arguments and decides what the grant means.
            getLocationPreference.handlePermissionsResult(requestCode, permissions, grantResults);
        }

        if(requestCode == SMS_PERMISSION_CODE)
        {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // An empty grantResults, as when the request is interrupted, matches neither branch
            // and logs nothing.
            if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED))
            {
                mFirebaseAnalytics.logEvent("permission_not_granted",null);
                Toast.makeText(this, "Необходимо разрешение на отображение анимаций", Toast.LENGTH_LONG).show();
            }
            else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                mFirebaseAnalytics.logEvent("permission_granted",null);


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }



    /**
     * Request codes compared in onRequestPermissionsResult; a permission request must pass the
     * same value to be routed there.
     */
    static final private int LOCATION_PERMISSIONS_REQUEST = 99;
    static final private int OVERLAY_PERMISSION_CODE = 0;
    static final private int SMS_PERMISSION_CODE = 1;
    static final private int CALL_PERMISSION_CODE = 2;
}
