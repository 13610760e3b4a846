/*
 * Shows the app's preference tree from R.xml.preferences and wires its entries to activities,
 * upgrade dialogs, analytics events and the engine service. Each nested PreferenceScreen opens a
 * new SettingsFragment_ rooted at that screen's key. The new fragment is pushed onto the back
 * stack in the container set by setContentId, with the "removePrefs" flag in its arguments. A
 * SharedPreferences listener watches location_lat/location_lon and re-enables the weather entries
 * once both are known. It is registered in onAttach and onResume and removed in onPause and
 * onDetach. Trial state comes from UpgradeManager, and the trial entry is refreshed on each
 * EvTrialUpdated event while the fragment is registered on the bus between onCreate and onDestroy.
 */
package com.norlaren.android.advisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.HelpActivity;
import com.norlaren.android.advisor.activity.SettingsActivity;
import com.norlaren.android.advisor.activity.TutorialActivity;
import com.norlaren.android.advisor.activity.ViewPagerActivity;
import com.norlaren.android.advisor.character.CharacterListActivity;
import com.norlaren.android.advisor.events.EvTrialUpdated;
import com.norlaren.android.advisor.events.EventBus;
import com.norlaren.android.advisor.popup.PopupDialog;
import com.norlaren.android.advisor.preferences.NotificationsPreference;
import com.norlaren.android.advisor.preferences.TrialPreference;
import com.norlaren.android.advisor.priority.PriorityListDialog;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.MultipleDependencyListener;
import com.squareup.otto.Subscribe;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;

import java.util.Set;

public class SettingsFragment extends GuidedPrefsFragment implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    private static final String TAG = "Settings";
    /**
     * Request code sent with the buy screen in updateTrialPref; onActivityResult reacts only to
     * this code together with RESULT_OK.
     */
    public static final int UPGRADE_REQUEST_CODE = 1001;
    /**
     * Keys hidden by initToNotificationPrefs. It is filled in onAttach, which runs before onCreate
     * and so before onCreatePreferences reads it.
     */
    private Set<String> mGuideModePrefsKeys;
    /**
     * Weather entries disabled while the location is unknown and re-enabled once both coordinates
     * are stored.
     */
    private String[] blockedWeatherPrefs;


    @Bean
    EventBus mBus;
    @App
    AdvisorApplication mApp;
    /**
     * Captured in onAttach; used as the activity passed to tryUpgrade from the purchase dialog.
     */
    Activity currentActivity;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Registering here pairs with unregistering in onDestroy, so onTrialUpdated is delivered for
     * the whole created lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus.register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        currentActivity = getActivity();

        // Resolves the string resource IDs to the actual keys with this context, so the set holds
        // key strings, not IDs.
        mGuideModePrefsKeys = Stream.of(R.string.pref_enableNewFunctions, R.string.pref_enableMail, R.string.pref_enableMessengers, R.string.pref_enableSocial).map(context::getString).collect(Collectors.toSet());
        // The default preferences of the application context, the same store the preference
        // screens write to.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        blockedWeatherPrefs = new String[]{getString(R.string.weather), getString(R.string.pref_chooseWeatherTime)};
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("location_lat") || key.equals("location_lon")) {
                    if (getPreferenceScreen() != null && getPreferenceScreen().getKey() != null) {
                        // Only the instance showing the weather sub-screen reacts; the root
                        // instance and other nested screens return here.
                        if (!getPreferenceScreen().getKey().equals("weatherSettingsScreen"))
                            return;
                        // A missing value reads as the default "null" string, so an absent key and
                        // a stored "null" both count as unknown.
                        boolean location_lat_empty = "null".equals(sharedPreferences.getString("location_lat", "null"));
                        boolean location_lon_empty = "null".equals(sharedPreferences.getString("location_lon", "null"));

                        // The listener is called on the main thread, so this handler posts back to
                        // the main looper.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // While either coordinate is still unknown, the weather entries
                                // stay as they are.
                                if (location_lat_empty || location_lon_empty)
                                    return;
                                for (String prefKey : blockedWeatherPrefs) {
                                    // The entry may not be on the screen yet; the same runnable is
                                    // reposted every 200 ms until findPreference succeeds.
                                    if (findPreference(prefKey) == null) {
                                        handler.postDelayed(this, 200);
                                        return;
                                    }

                                    SettingsFragment.this.findPreference(prefKey).setEnabled(true);
                                    // Clears the location message from every blocked entry except
                                    // the weather-time chooser, which keeps its summary.
                                    if (!prefKey.equals(getString(R.string.pref_chooseWeatherTime)))
                                        SettingsFragment.this.findPreference(prefKey).setSummary("");
                                    recreatePreferenceScreen((PreferenceScreen) SettingsFragment.this.findPreference("weatherSettingsScreen"));
                                }
                                // One-shot: the listener detaches after the entries are enabled,
                                // and onResume registers it again.
                                sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
                            }
                        });
                    }
                }
            }
        };

        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Only recreates the host activity, which rebuilds every preference screen; the screen
     * argument is not read.
     */
    private void recreatePreferenceScreen(PreferenceScreen activity) {
        if (getActivity() != null) {
            getActivity().recreate();
        }
    }

    @Override
    public void onDestroy() {
        mBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDetach();
    }

    /**
     * Together with onResume, this limits location handling to the time the fragment is in the
     * foreground.
     */
    @Override
    public void onPause() {
        if (preferenceListener != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.preferences, s);
        // s is the root key. It is null for the main tree and the screen key for a nested
        // fragment, taken from ARG_PREFERENCE_ROOT.
        getPreferenceManager().findPreference(s).setDependency(null);

        // initDefaultScreen looks up top-level entries by key. On a nested screen those lookups
        // return null, and the resulting NullPointerException ends that setup silently.
        try {
            initDefaultScreen();
        } catch (NullPointerException e) {
        }

        getPreferenceScreen().setIconSpaceReserved(false);
        // Walks the whole tree to hand notification entries this fragment and the container id,
        // and to hide guide-mode entries.
        initToNotificationPrefs(getPreferenceScreen(), getContext());

        // blockPrefs casts the host to SettingsActivity unless it is a TutorialActivity; for any
        // other host, the ClassCastException is swallowed here.
        try {
            removePrefs();
            blockPrefs();
        } catch (ClassCastException e) {
        }
    }

    /**
     * In the limited flavor, drops the call and SMS entries. Nested instances, which get
     * "removePrefs", also drop play_game.
     */
    private void removePrefs() {
        if (AdvisorApplication.isFlavorLimited()) {
            for (String prefKey : new String[]{getString(R.string.pref_calls_prefix), getString(R.string.pref_sms_prefix)}) {
                if (findPreference(prefKey) != null && findPreference(prefKey).getParent() != null)
                    findPreference(prefKey).getParent().removePreference(findPreference(prefKey));
            }
        }
        if (getArguments() != null && getArguments().getBoolean("removePrefs")) {
            if (findPreference("play_game") != null && findPreference("play_game").getParent() != null)
                findPreference("play_game").getParent().removePreference(findPreference("play_game"));
        }

    }

    /**
     * When UpgradeManager reports blocked, disables every listed key present on this screen and
     * gives it a fixed summary. The list comes from the engine service's block manager under the
     * tutorial, and from the SettingsActivity field otherwise.
     */
    private void blockPrefs() {
        if (getContext() != null && getActivity() != null) {
            UpgradeManager upgradeManager = UpgradeManager.getInstance(getContext().getApplicationContext(), (AdvisorApplication) getActivity().getApplication());
            if (upgradeManager.isBlocked()) {
                for (String prefKey : (getActivity() instanceof TutorialActivity
                        ? EngineService.getInstance().getBlockManager()
                        : ((SettingsActivity) getActivity()).blockManager).getBlockPreferencesList()) {
                    if (findPreference(prefKey) != null) {
                        // Under the tutorial, the first listed key containing "calendar" that is
                        // on screen ends the loop, so keys listed after it are left enabled.
                        if (prefKey.contains("calendar") && getActivity() instanceof TutorialActivity)
                            break;
                        Preference preference = findPreference(prefKey);
                        preference.setEnabled(false);
                        preference.setSummary("Доступно в премиум версии");
                    }
                }
            }
        }
    }

    /**
     * Follows the ContextWrapper chain until an Activity is reached. If the chain ends on a
     * non-Activity, the final cast throws ClassCastException.
     */
    private static Activity unwrap(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (Activity) context;
    }

    /**
     * Needs both getContext() and getActivity() non-null; otherwise the lookup below throws
     * NullPointerException.
     */
    private void initDefaultScreen() {
        UpgradeManager upgradeManager = UpgradeManager.getInstance(getContext().getApplicationContext(), (AdvisorApplication) getActivity().getApplication());

        // Polls every 500 ms on a background thread until UpgradeManager is initialized and
        // pref_batteryScreen is visible. Then it shows pref_trial if the app is blocked or the
        // trial has not expired, and exits. Any exception in an iteration is swallowed and polling
        // continues.
        Runnable singleThread = () -> {
            while (true) {
                try {
                    Thread.sleep(500);
                    Preference batteryScreen = findPreference("pref_batteryScreen");
                    if (batteryScreen == null)
                        com.crashlytics.android.Crashlytics.logException(new Throwable("No valid settings screen found"));
                    if (upgradeManager.isInitialized()) {
                        if (batteryScreen != null && batteryScreen.isVisible()) {
                            if (upgradeManager.isBlocked() || !upgradeManager.isTrialExpired()) {
                                // Preference changes must happen on the main thread, so the
                                // visibility change is posted to the main looper.
                                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                mainHandler.post(() -> {
                                    Preference trialPreference = findPreference("pref_trial");
                                    if (trialPreference != null) {
                                        trialPreference.setVisible(true);
                                    }
                                });
                            }
                            break;
                        }
                    }
                } catch (Throwable e) {
                }
            }
        };
        new Thread(singleThread).start();

        // When not blocked, only the alarms entry gets a listener, which opens AlarmsActivity_ in
        // a new task. When blocked, alarms, calendar and the weather screen all show a popup
        // instead.
        if (!upgradeManager.isBlocked()) {
            findPreference("pref_alarms").setOnPreferenceClickListener(preference -> {
                Intent intentÑalend = new Intent(preference.getContext(), com.norlaren.android.advisor.alarms.AlarmsActivity_.class);
                intentÑalend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                preference.getContext().startActivity(intentÑalend);
                return true;
            });
        } else {
            for (String string : new String[]{"pref_alarms", "pref_calendar", "weatherSettingsScreen"}) {
                findPreference(string).setOnPreferenceClickListener(preference -> {
                    recreatePreferenceScreen((PreferenceScreen) findPreference("pref_app"));
                    PopupDialog dialog;
                    // Once UpgradeManager is initialized, the popup offers the purchase through
                    // tryUpgrade; before that, it only reports that the store is still loading.
                    if (upgradeManager.isInitialized()) {
                        dialog = new PopupDialog();
                        dialog.clearSettings();
                        dialog.setTitle(R.string.upgrade_not_bought);
                        dialog.setMessage(R.string.trial_days_0);
                        dialog.addOkButton(R.string.upgrade_buy, () -> {
                            try {
                                upgradeManager.tryUpgrade(currentActivity);
                            } catch (Throwable th) {
                            }
                        });
                        dialog.addCancelButton(android.R.string.cancel, null);
                    } else {
                        dialog = new PopupDialog();
                        dialog.clearSettings();
                        dialog.setTitle(R.string.error_client);
                        dialog.setMessage(R.string.shopLoadingInProgress);
                        dialog.addOkButton(android.R.string.ok, null);
                    }
                    if (getFragmentManager() != null) {
                        dialog.show(getFragmentManager(), "");
                    }
                    return true;
                });
            }
        }
        findPreference("pref_priority").setOnPreferenceClickListener(pref -> {
            PriorityListDialog dialog = new PriorityListDialog();
            if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), "");
            }
            return true;
        });

        ((ListPreference) findPreference("pref_locale")).setOnPreferenceChangeListener((pref, value) -> {
            // Sends an analytics event for EN or RU, then recreates the activity so the screens
            // are rebuilt after the change.
            if (getActivity() != null) {
                if (value.equals("EN"))
                    ((AdvisorApplication) getActivity().getApplication()).sendEvent("settings", "locale_en");
                if (value.equals("RU"))
                    ((AdvisorApplication) getActivity().getApplication()).sendEvent("settings", "locale_ru");
                getActivity().recreate();
            }
            return true;
        });

        // Also called from onTrialUpdated, so the trial entry reflects the state both at creation
        // and after later updates.
        updateTrialPref();

        Preference characters = findPreference("pref_characters");

        if (characters != null) {
            characters.setOnPreferenceClickListener((preference) -> {
                if (getActivity() != null) {
                    ((AdvisorApplication) getActivity().getApplication()).sendEvent("ui", "charlist_start");
                    startActivity(new Intent(getActivity().getApplicationContext(), CharacterListActivity.class));
                }
                return true;
            });
        }

        Preference help = findPreference("pref_help");
        if (help != null) {
            help.setOnPreferenceClickListener((preference) -> {
                if (getActivity() != null) {
                    ((AdvisorApplication) getActivity().getApplication()).sendEvent("ui", "help");
                    startActivity(new Intent(getActivity().getApplicationContext(), HelpActivity.class));
                }
                return true;
            });
        }

        findPreference("pref_fps").setOnPreferenceChangeListener((pref, o) -> {
            if (getActivity() != null) {
                ((AdvisorApplication) getActivity().getApplication()).sendEvent("settings", "fps_" + o);
            }
            return true;
        });

        findPreference("pref_tamagochi_random").setOnPreferenceChangeListener((pref, o) -> {
            if (getActivity() != null) {
                ((AdvisorApplication) getActivity().getApplication()).sendEvent("settings", "life_" + o + "mins");
            }
            return true;
        });

        // Ties pref_tamagochi to the two switches and reports the given on/off event names through
        // mApp.
        MultipleDependencyListener listener = new MultipleDependencyListener(
                (TwoStatePreference) findPreference("pref_enabled"),
                (TwoStatePreference) findPreference("pref_entertainment_enabled"),
                findPreference("pref_tamagochi"),
                mApp);
        listener.setDependency1Events("advisor_on", "advisor_off");
        listener.setDependency2Events("life_on", "life_off");

        // For each switch, the first name is sent when it turns on and the second when it turns
        // off; see preferenceEnableAnalytics.
        preferenceEnableAnalytics("pref_calls_enabled", "calls_on", "calls_off");
        preferenceEnableAnalytics("pref_sms_enabled", "sms_on", "sms_off");
        preferenceEnableAnalytics("pref_calendar_enabled", "calendar_on", "calendar_off");
        preferenceEnableAnalytics("pref_sounds", "sound_on_all", "sound_off_all");
        preferenceEnableAnalytics("pref_vibration", "vibration_on", "vibration_off");
        preferenceEnableAnalytics("pref_checkversion", "update_on", "update_off");

        // Takes a pooled event, sets the GameStart trigger and volume 1, and feeds it to the
        // engine's state handler. A NullPointerException from a missing service or handler is
        // ignored.
        findPreference("game").setOnPreferenceClickListener((preference) -> {
            try {
                EngineService.getInstance().getStateHandler()
                        .onEvent(NotificationEventPool.getInstance().acquire()
                                .update(StateSwitchTrigger.GameStart, 0, 0)
                                .setStartTrigger(null)
                                .setSoundVolume(1), 0);
            } catch (NullPointerException ex) {

            }
            return true;
        });

        findPreference("pref_enabled").setOnPreferenceClickListener((preference -> {
            // Clears the engine core's queue on every click, unless the engine reports it is
            // blocking.
            if (!EngineService.getInstance().isBlocking())
                EngineService.getInstance().getCore().clearQueue();
            return true;
        }));
    }

    /*
     * Fragment method
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Transparent divider with zero height, so no separators are drawn between entries.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
    }

    @Subscribe
    public void onTrialUpdated(EvTrialUpdated updated) {
        updateTrialPref();
    }

    /**
     * For state 2, the trial entry is hidden. Otherwise it shows the remaining days and the used
     * fraction: 3 of 7 days left gives 1 - 3/7 ≈ 0.57.
     */
    private void updateTrialPref() {
        UpgradeManager upgradeManager = UpgradeManager.getInstance(mApp, mApp);
        TrialPreference pref = (TrialPreference) findPreference("pref_trial");
        if (pref != null && upgradeManager.getCurrentState() == 2) {
            pref.setDaysRemains(-2, 0);
            pref.setVisible(false);
        } else if (pref != null) {
            int daysRemains = upgradeManager.getTrialDaysRemains();
            pref.setDaysRemains(daysRemains, 1 - (float) daysRemains / upgradeManager.getTrialDaysTotal());
            // Opens the buy page of ViewPagerActivity for result; a successful purchase leads to
            // onActivityResult recreating the activity.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() != null) {
                        startActivityForResult(new Intent(getActivity().getApplicationContext(), ViewPagerActivity.class).setAction(ViewPagerActivity.VIEW_PAGER_BUY), UPGRADE_REQUEST_CODE);
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Recursive walk. Notification entries receive the fragment and mContentId, groups are
     * descended into, and any other entry whose key is in mGuideModePrefsKeys is hidden. Groups
     * themselves are never hidden.
     */
    private void initToNotificationPrefs(PreferenceGroup preferenceGroup, Context context) {
        int preferenceCount = preferenceGroup.getPreferenceCount();
        for (int i = 0; i < preferenceCount; i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof NotificationsPreference) {
                NotificationsPreference notificationsPreference = (NotificationsPreference) preference;
                notificationsPreference.setFragment(this);
                // mContentId must be set through setContentId before onCreatePreferences runs;
                // otherwise it is 0.
                notificationsPreference.setContentId(mContentId);
            } else if (preference instanceof PreferenceGroup) {
                PreferenceGroup childGroup = (PreferenceGroup) preference;
                initToNotificationPrefs(childGroup, context);
            } else if (mGuideModePrefsKeys.contains(preference.getKey())) {
                preference.setVisible(false);
            }
        }
    }

    /**
     * A missing key is only logged. The value is cast to Boolean, so this suits two-state entries
     * only.
     */
    private void preferenceEnableAnalytics(String prefId, final String trackTrue, final String trackFalse) {
        Preference pref = findPreference(prefId);
        if (pref == null) {
            Log.e(TAG, "Failed to locate pref: " + prefId);
            return;
        }
        pref.setOnPreferenceChangeListener((preference, val) -> {
            if (getActivity() != null) {
                ((AdvisorApplication) getActivity().getApplication()).sendEvent("settings",
                        (Boolean) val ? trackTrue : trackFalse);
            }
            return true;
        });
    }

    /**
     * Container view id into which nested screens are added; each child fragment receives the same
     * id.
     */
    private int mContentId;

    public void setContentId(int contentId) {
        mContentId = contentId;
    }

    /**
     * Replaces the library's own navigation. It returns false without a fragment manager, letting
     * the library handle the click, and true once the child fragment is committed.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        if (getFragmentManager() == null)
            return false;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        SettingsFragment fragment = new SettingsFragment_();
        Bundle args = new Bundle();
        args.putString(ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        args.putBoolean("removePrefs", true);
        fragment.setArguments(args);
        fragment.setContentId(mContentId);
        // add rather than replace, so this fragment stays beneath the child and shows again on
        // back.
        transaction.add(mContentId, fragment, preferenceScreen.getKey());
        transaction.addToBackStack(preferenceScreen.getKey());
        transaction.commit();
        if (preferenceScreen.getKey().equals("weatherSettingsScreen")) {
            boolean location_lat_empty = "null".equals(sharedPreferences.getString("location_lat", "null"));
            boolean location_lon_empty = "null".equals(sharedPreferences.getString("location_lon", "null"));

            // With no known location, after 200 ms each weather entry on the child is disabled
            // with a fixed summary. The runnable retries every 200 ms while the child's entries
            // are not yet inflated. If the app is not blocked, the location chooser's summary is
            // wrapped in a font color via Html.fromHtml.
            if (location_lat_empty || location_lon_empty) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        for (String prefKey : blockedWeatherPrefs) {
                            if (fragment.findPreference(prefKey) == null) {
                                handler.postDelayed(this, 200);
                                return;
                            }

                            fragment.findPreference(prefKey).setEnabled(false);
                            fragment.findPreference(prefKey).setSummary("Местоположение не определено");
                            UpgradeManager upgradeManager = UpgradeManager.getInstance(EngineService.getInstance().getApplicationContext(), mApp);
                            if (!upgradeManager.isBlocked()) {
                                fragment.findPreference(getString(R.string.pref_chooseLocation)).
                                        setSummary(Html.fromHtml("<font color='#f92938'>" + fragment.findPreference(getString(R.string.pref_chooseLocation)).getSummary() + "</font>"));
                            }
                        }
                    }

                }, 200);
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recreating after a successful purchase rebuilds the screens so blocked entries reflect
        // the new state.
        if (requestCode == UPGRADE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (getActivity() != null) {
                getActivity().recreate();
            }
        }
    }

    private void checkIfEnabled() {
    }
}
