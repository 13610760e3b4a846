package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.norlaren.android.advisor.R;

/**
 * This class represents a {@link Preference} that displays a list
 * of entries as a dialog and shows the current entry in its summary.
 * <p>
 * This preference will store a string into the SharedPreferences. This string will be the value
 * from the {@link #setEntryValues(CharSequence[])} array.
 */
public class MyListPreference extends ListPreference {
    public MyListPreference(Context context, AttributeSet attrs,
                            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Every constructor sets the same negative button text, so it holds however the preference
        // is inflated.
        setNegativeButtonText(R.string.tutorial_btnYes);
    }

    public MyListPreference(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        setNegativeButtonText(R.string.tutorial_btnYes);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNegativeButtonText(R.string.tutorial_btnYes);
    }

    public MyListPreference(Context context) {
        super(context);
        setNegativeButtonText(R.string.tutorial_btnYes);
    }

    @Override
    public void setValue(String value)
    {
        // The value is stored first; the summary is updated only when the value matches an entry.
        // An unknown value keeps the previous summary.
        super.setValue(value);
        int currentIndex=-1;
        for (int i = 0; i < getEntries().length; i++) {
            if (getEntryValues()[i].equals(value)) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex!=-1)
            setSummary(getContext().getString(R.string.list_current_value, getEntries()[currentIndex]));
    }


    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }

}
