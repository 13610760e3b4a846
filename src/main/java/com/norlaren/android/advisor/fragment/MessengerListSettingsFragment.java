/*
 * Settings screen for a set of messaging apps. It adds one switch per app key and keeps a block of
 * common settings whose changes are written under every app key at once. In onCreate it records
 * each XML preference with its original key, then renames the common preferences to a combined key
 * and reloads their values. Building waits until both the key set and creation are present, and a
 * new key set first removes the previous apps' switches.
 */
package com.norlaren.android.advisor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.MessagingApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MessengerListSettingsFragment extends GuidedPrefsFragment {
    private static final String TAG = MessengerListSettingsFragment.class.getSimpleName();
    /**
     * Resolved once when the class loads; it is null if the method is not found.
     */
    private static final Method METHOD_SET_INITIAL_VALUE = getMethodSetInitialValue();
    @com.annimon.stream.function.FunctionalInterface
    private interface Persister {
        void putValue(SharedPreferences.Editor editor, String key, Object value);
    }
    /**
     * Records each static preference with the key it had in the XML, so its stored value can still
     * be read under that key after renaming.
     */
    private final Map<Preference, String> mPrefToKeyMap = new HashMap<>();

    private boolean mIsCreated;
    private Set<String> mKeys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsCreated = true;
        initPrefToKeyMap();
        updateUiIfReady();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.messenger_list_preferences, rootKey);

        setPreferenceChangedListener(R.string.pref_delay_suffix,
                (editor, key, value) -> editor.putString(key, (String) value));
        setPreferenceChangedListener(R.string.pref_notifCount_suffix,
                (editor, key, value) -> editor.putInt(key, (Integer) value));
        setPreferenceChangedListener(R.string.pref_volume_suffix,
                (editor, key, value) -> editor.putFloat(key, (Float) value));
    }

    private void initPrefToKeyMap() {
        PreferenceScreen parent = getPreferenceScreen();
        IntStream.range(0, parent.getPreferenceCount())
                .mapToObj(parent::getPreference)
                .forEach(pref -> mPrefToKeyMap.put(pref, pref.getKey()));
    }

    /**
     * Example: with app keys A and B and suffix S, a change to the preference keyed S is also
     * written as A+S and B+S; returning true lets the preference accept the new value.
     */
    private void setPreferenceChangedListener(int resId, Persister persister) {
        String suffix = getString(resId);
        this.<Preference>findPreference(suffix).setOnPreferenceChangeListener((pref, newValue) -> {
            // mKeys is read when the change happens, so values go to the app set current at that
            // moment.
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            Stream.of(mKeys).map(key -> key + suffix).forEach(
                    key -> persister.putValue(editor, key, newValue));
            editor.apply();
            return true;
        });
    }

    @Override
    public void setVisiblePreferences(String root, Set<String> keys, String lastKey) {
        // Removes the switches added for the previous key set, so repeated calls do not add
        // duplicate switches.
        if (mKeys != null && mIsCreated) {
            String suffix = getString(R.string.pref_enabled_suffix);
            PreferenceScreen screen = getPreferenceScreen();
            Stream.of(mKeys)
                    .map(key -> key + suffix)
                    .map(screen::<Preference>findPreference)
                    .forEach(screen::removePreference);
        }
        mKeys = keys;
        updateUiIfReady();
    }

    private void updateUiIfReady() {
        if (mKeys == null || !mIsCreated) {
            return;
        }

        String suffix = getString(R.string.pref_enabled_suffix);
        Context context = getPreferenceManager().getContext();
        PreferenceScreen screen = getPreferenceScreen();
        Stream.of(mKeys)
                .map(key -> {
                    SwitchPreferenceCompat preference = new SwitchPreferenceCompat(context);
                    MessagingApp app = MessagingApp.fromKeyPrefix(context, key);
                    preference.setTitle(key);
                    preference.setKey(key + suffix);
                    if (app != null) {
                        // The order becomes negative, for example ordinal 2 of 5 values gives -3,
                        // which places app switches in enum order ahead of preferences with
                        // non-negative order. An unknown key keeps the default order and is logged
                        // with a stack trace.
                        preference.setOrder(app.ordinal() - MessagingApp.values().length);
                    } else {
                        Log.w(TAG, "MessagingApp.fromKeyPrefix(\"" + key
                                + "\") returned null", new RuntimeException());
                    }
                    return preference;
                })
                .forEach(screen::addPreference);

        initCommonPreferences();
    }

    private void initCommonPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        String suffix = getString(R.string.pref_enabled_suffix);
        // Example: keys x and y in the set's iteration order give the prefix xy, so the preference
        // at index 3 becomes xy3.
        String defaultKeyPrefix = TextUtils.join("", this.mKeys);
        int len = suffix.length();
        IntStream.range(0, screen.getPreferenceCount())
                .mapToObj(screen::getPreference)
                .indexed()
                .filterNot(t -> {
                    String key = t.getSecond().getKey();
                    return key.endsWith(suffix) && mKeys.contains(
                            key.substring(0, key.length() - len));
                })
                .forEach(t -> {
                    Preference pref = t.getSecond();
                    pref.setKey(defaultKeyPrefix + t.getFirst());
                    resetPreferenceValue(pref);
                });
    }

    private void resetPreferenceValue(Preference preference) {
        Map<String, ?> prefs = preference.getSharedPreferences().getAll();
        // A value already stored under the combined key is restored from storage; otherwise the
        // value stored under the preference's original XML key becomes its initial value.
        if (prefs.containsKey(preference.getKey())) {
            setInitialValue(preference, true, null);
        } else {
            setInitialValue(preference, false, prefs.get(mPrefToKeyMap.get(preference)));
        }
    }

    private static Method getMethodSetInitialValue() {
        try {
            Method method = Preference.class.getDeclaredMethod("onSetInitialValue", boolean.class, Object.class);
            // The method is protected, so it is opened before it is invoked.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void setInitialValue(Preference preference, boolean persist, Object initialValue) {
        try {
            // Calls the protected Preference.onSetInitialValue(boolean, Object) reflectively;
            // reflection failures are only printed.
            METHOD_SET_INITIAL_VALUE.invoke(preference, persist, initialValue);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
