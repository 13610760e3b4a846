/*
 * A DialogPreference that stores an int chosen with a NumberPicker from 0 to 10 and shows it after
 * the summary text. value is the live choice, updated while the picker turns. lastValue is the
 * value from when the dialog opened, which a cancel restores. NumberPreferenceDialogFragment
 * builds the dialog view through onCreateDialogView and routes closing through onDialogClosed
 * after checking the change listener.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;

import com.norlaren.android.advisor.R;

/**
 * A {@link DialogPreference} that provides a number picker between 0 and 10
 */
public class NumberPreference extends DialogPreference {
    private CharSequence mBaseSummary = "";

    private int value;
    private int lastValue;
    private NumberPicker numberPicker;

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.number_preference_dialog);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current value (0 on a new instance) is the fallback if nothing is
        // persisted, and the result is persisted again in both branches.
        value = restoreValue ? getPersistedInt(value) : (int) defaultValue;

        lastValue = value;
        persistInt(value);
        updateSummary();
    }

    protected View onCreateDialogView(View root) {
        lastValue = value;

        numberPicker = root.findViewById(R.id.number_preference_numberPicker);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(10);
        numberPicker.setValue(value);
        // Changes apply to value and the summary at once, before the user confirms;
        // onDialogClosed(false) undoes them.
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            value = newVal;
            updateSummary();
        });
        // Keeps the picker's inner text field from taking focus, so the number cannot be typed in.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return root;
    }

    @Override
    public void setSummary(CharSequence summary) {
        mBaseSummary = summary;
        // Keeps the caller's text and appends the value. Example: base "Reminders" with value 3
        // gives "Reminders (" plus the count text plus "3)", and value 0 puts the disabled text in
        // the parentheses.
        super.setSummary(mBaseSummary + " (" + (value == 0 ? getContext().getString(R.string.settings_reminders_disabled) :
                getContext().getString(R.string.settings_reminders_count_value) + value) + ")");
    }

    protected void onDialogClosed(boolean positiveResult) {

        // Without persistence, an OK keeps value in memory but leaves lastValue unchanged, so a
        // later cancel returns to the older value.
        if (positiveResult && shouldPersist()) {
            lastValue = value;
            persistInt(value);
        }
        if (!positiveResult) {
            value = lastValue;
        }
        updateSummary();
    }

    private void updateSummary() {
        setSummary(mBaseSummary);
    }

    public void setValue(int theValue){
        value = theValue;
        if (numberPicker != null)
            numberPicker.setValue(value);

        // When persisting, the new value also becomes the one a cancelled dialog restores.
        if (shouldPersist()) {
            lastValue = value;
            persistInt(value);
        }
        updateSummary();
    }

    public int getValue() {
        return value;
    }

    public static NumberPreferenceDialogFragment createDialog(NumberPreference preference) {
        NumberPreferenceDialogFragment fragment = new NumberPreferenceDialogFragment();
        fragment.setPreference(preference);
        return fragment;
    }

    public static class NumberPreferenceDialogFragment extends BasePreferenceDialogFragmentCompat {
        private NumberPreference preference;

        public void setPreference(NumberPreference preference) {
            this.preference = preference;
        }

        @Override
        protected View onCreateDialogView(Context context) {
            View root = LayoutInflater.from(context).inflate(R.layout.number_preference_dialog, null);
            // A fragment recreated by the system finds its preference through the "key" argument.
            preference = (NumberPreference) getPreference();
            return preference.onCreateDialogView(root);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // A rejecting change listener closes the dialog as a cancel would, so nothing is
            // persisted and the value from when the dialog opened comes back.
            if (positiveResult && !preference.callChangeListener(preference.value)) {
                preference.onDialogClosed(false);
                return;
            }

            preference.onDialogClosed(positiveResult);
        }
    }
}
