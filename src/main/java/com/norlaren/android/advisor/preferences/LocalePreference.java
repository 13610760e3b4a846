/*
 * A ListPreference whose default, when no persisted value is restored, is the language code
 * LocaleSupport reports instead of any XML default.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.norlaren.android.advisor.utils.LocaleSupport;

public class LocalePreference extends ListPreference {
    public LocalePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalePreference(Context context) {
        super(context);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        String defaultLocaleCode = LocaleSupport.getInstance(getContext()).getDefaultLangCode();

        // When restoring, the given default is passed through unchanged.
        defaultValue = !restorePersistedValue ? defaultLocaleCode : defaultValue;
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }
}
