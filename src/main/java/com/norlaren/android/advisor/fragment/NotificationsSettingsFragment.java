/*
 * Shows one notification group's four preferences: an enable switch, delay, notification count and
 * volume. They are loaded from a shared XML resource and rekeyed with a prefix, so each group's
 * values are stored under their own keys. Callers must set the prefix, listener, summary, title
 * and guide flags before onCreatePreferences runs. In guide mode mLastVisible walks through
 * mPrefs: advanceSetup and stepBackSetup move it one step, show the prefs up to that index, open a
 * dialog pref when it is reached and update the art. When no step is possible, the fragment
 * removes itself. The activity title is replaced while the fragment exists and restored on
 * destroy.
 */
package com.norlaren.android.advisor.fragment;

import android.os.Bundle;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.DefaultNotificationsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NotificationsSettingsFragment
        extends GuidedPrefsFragment {

    /**
     * List of preferences managed by this fragment, in the order of appearance.
     * The first pref is the one that enables the others when set to true.
     */
    private final List<Preference> mPrefs = new ArrayList<>(4);

    /**
     * Prepended to each suffix from resources, so prefix "a" and suffix "b" give the stored key
     * "ab".
     */
    private String mKeyPrefix;
    private Preference.OnPreferenceChangeListener mOnEnabledChangeListener;
    private String mDelayAndCountSummary;

    private CharSequence mTitle;
    private CharSequence mOldTitle;

    private boolean mGuideMode;
    private boolean mGuideFromBeginning;
    /**
     * Index of the last pref shown in guide mode, from 0 to mPrefs.size() - 1.
     */
    private int mLastVisible;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.notifications_preferences);
        // Kept so onDestroy can put the activity's title back.
        mOldTitle = getActivity().getTitle();
        getActivity().setTitle(mTitle);

        // first key is enabledKey, which the other prefs depend on
        String prefKey = getString(R.string.pref_enabled_suffix);
        Preference pref = findPreference(prefKey);
        // Dependents must name this rekeyed key in setDependency, not the raw suffix found in the
        // XML.
        String enabledKey = mKeyPrefix + prefKey;
        pref.setKey(enabledKey);
        pref.setOnPreferenceChangeListener(mOnEnabledChangeListener);
        pref.setDefaultValue(true);
        // initPreference appends to mPrefs, so this call order fixes the indices: 0 switch, 1
        // delay, 2 count, 3 volume.
        initPreference(pref);

        // Delay
        prefKey = getString(R.string.pref_delay_suffix);
        pref = findPreference(prefKey);
        pref.setKey(mKeyPrefix + prefKey);
        pref.setDependency(enabledKey);
        pref.setSummary(mDelayAndCountSummary);
        initPreference(pref);

        // Notification count
        prefKey = getString(R.string.pref_notifCount_suffix);
        pref = findPreference(prefKey);
        pref.setKey(mKeyPrefix + prefKey);
        pref.setDependency(enabledKey);
        pref.setSummary(mDelayAndCountSummary);
        initPreference(pref);

        // Volume
        prefKey = getString(R.string.pref_volume_suffix);
        pref = findPreference(prefKey);
        pref.setKey(mKeyPrefix + prefKey);
        pref.setDependency(enabledKey);
        initPreference(pref);

        if (mGuideMode) {
            // Starting over, or starting with the switch off, shows only the switch (index 0).
            // Otherwise all four prefs are shown and mLastVisible is 3.
            mLastVisible = mGuideFromBeginning ? 0 : (isSwitchChecked() ? mPrefs.size() - 1 : 0);
            updatePrefsVisibilityAndArt();
        }
    }

    @Override
    protected int getArtResource() {
        // With four prefs, the last-step art appears once mLastVisible reaches 3.
        if (mLastVisible >= (mPrefs.size() - 1)) {
            return R.drawable.dog_notif_last;
        } else {
            return mDefaultArtRes;
        }
    }


    private void updatePrefsVisibilityAndArt() {
        updatePrefsVisibility();
        updateArt();
    }

    private void updatePrefsVisibility() {
        Preference pref;
        for (int i = 0; i < mPrefs.size(); i++) {
            pref = mPrefs.get(i);
            // For example, mLastVisible 1 shows the switch and delay and hides count and volume.
            pref.setVisible(i <= mLastVisible);
            // Only the pref just reached is clicked, and only if it is a DialogPreference, so its
            // dialog opens at once.
            if (i == mLastVisible && pref instanceof DialogPreference) {
                pref.performClick();
            }
        }
    }

    private void initPreference(Preference pref) {
        // onSetInitialValue is not public, so it is called via reflection
        Method m;
        // Walks from the runtime class up to, but not including, Object. Classes that don't
        // declare onSetInitialValue(boolean, Object) throw, and the catch passes over them.
        for (Class cl = pref.getClass(); cl != Object.class; cl = cl.getSuperclass()) {
            try {
                m = cl.getDeclaredMethod("onSetInitialValue", new Class[]{Boolean.TYPE, Object.class});
                m.setAccessible(true);
                // The default key list depends on whether the upgrade manager is blocked.
                List<String> keys = new DefaultNotificationsManager(EngineService.getInstance().isUpgradeManagerBlocked()).getKeyList();
                // Delay prefs start from "30"; another pref starts from true once its key matches a
                // default key, and a later key does not undo the match.
                for (String key : keys) {
                    // With an empty key list nothing is invoked, and the pref keeps its stored
                    // state.
                    if (pref.getKey().toLowerCase().contains("delay")) {
                        m.invoke(pref, true, "30");
                    } else if (pref.getKey().toLowerCase().contains(key.toLowerCase())) {
                        m.invoke(pref, true, true);
                        break;
                    } else {
                        m.invoke(pref, true, null);
                    }
                }
            } catch (Exception e) {
            }
        }
        mPrefs.add(pref);
        // A blocked calendar pref is still added to mPrefs, so the guide indices don't shift.
        if (pref.getKey().contains("calendar") && EngineService.getInstance().isUpgradeManagerBlocked()) {
            pref.setEnabled(false);
        }
    }

    public void setKeyPrefix(String keyPrefix) {
        mKeyPrefix = keyPrefix;
    }

    public void setOnEnabledChangeListener(Preference.OnPreferenceChangeListener listener) {
        mOnEnabledChangeListener = listener;
    }

    public void setDelayAndCountSummary(String summary) {
        mDelayAndCountSummary = summary;
    }

    @Override
    public void onDestroy() {
        getActivity().setTitle(mOldTitle);
        super.onDestroy();
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public boolean advanceSetup() {
        // Steps forward only while a further pref remains and the switch is on. With four prefs,
        // mLastVisible 3 leads to removal instead.
        boolean retVal = mLastVisible < mPrefs.size() - 1 && isSwitchChecked();
        if (retVal) {
            mLastVisible++;
            updatePrefsVisibilityAndArt();
        } else {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        return retVal;
    }

    private boolean isSwitchChecked() {
        // Relies on the enable switch being added to mPrefs first and being a
        // SwitchPreferenceCompat.
        return ((SwitchPreferenceCompat) mPrefs.get(0)).isChecked();
    }

    public void setGuideMode(boolean guideMode) {
        mGuideMode = guideMode;
    }

    public void setGuideFromBeginning(boolean guideFromBeginning) {
        mGuideFromBeginning = guideFromBeginning;
    }

    public boolean stepBackSetup() {
        // Steps back only while the switch is on and mLastVisible is above 0; at index 0 the
        // fragment is removed.
        boolean retVal = isSwitchChecked() && mLastVisible > 0;
        if (retVal) {
            mLastVisible--;
            updatePrefsVisibilityAndArt();
        } else {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        return retVal;
    }
}
