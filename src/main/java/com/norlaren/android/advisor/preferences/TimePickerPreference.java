/*
 * Keeps a time of day as minutes since midnight, split into hours and minutes fields. The dialog
 * fragment inflates the layout and passes it to onCreateDialogView. That method sets up a 24-hour
 * picker, copies the committed time into newHours and newMinutes, and lets the picker listener
 * update only those. onDialogClosed commits the pending pair on a positive result. notifyChanged
 * then persists the combined minutes and refreshes the H:MM summary.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;

import com.norlaren.android.advisor.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimePickerPreference extends DialogPreference {

	/**
	 * Committed time, stored combined as minutes + 60 * hours.
	 */
	private int hours;
	private int minutes;

	/**
	 * Pending time edited by the picker and committed only on a positive close.
	 */
	private int newHours;
	private int newMinutes;

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("hh:mm");

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.timepicker_preference_dialog);
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setDialogLayoutResource(R.layout.timepicker_preference_dialog);
	}

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		int newValue = 0;
		if (restoreValue) {
			// Falls back to the current fields, which are 0:00 on a fresh instance.
			newValue = getPersistedInt(getValue());
		} else {
		    newValue = (Integer) defaultValue;
		}
		setValue(newValue);
	}

	public void setValue(int newValue) {
		// Splits the total, for example 450 becomes 7 hours and 30 minutes.
		int newHours = newValue / 60;
		int newMinutes = newValue % 60;

		// An equal value skips persisting and the summary, so restoring 0 on a fresh instance
		// leaves the summary unset.
		if (hours == newHours && minutes == newMinutes) return;
		hours = newHours;
		minutes = newMinutes;
		notifyChanged();
	}

	@Override
	protected void notifyChanged() {
		if (shouldPersist()) persistInt(getValue());
		super.notifyChanged();
		// The summary is rebuilt after the base notification, from the just-committed fields.
		setSummary(getSummaryString());
	}

	public int getValue() {
		return minutes + 60 * hours;
	}

	protected View onCreateDialogView(View dialogView) {
		TimePicker timePicker = dialogView.findViewById(R.id.timepicker_preference_timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hours);
		timePicker.setCurrentMinute(minutes);
		// Resets the pending pair so changes from an earlier cancelled dialog do not leak into
		// this one.
		newHours = hours;
		newMinutes = minutes;

		timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            newHours = hourOfDay;
            newMinutes = minute;
        });

        TextView description = dialogView.findViewById(R.id.timepicker_preference_description);
		if (description != null) {
			description.setText(R.string.timepicker_preference_description);
		}
		return dialogView;
	}

	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) return;

		hours = newHours;
		minutes = newMinutes;
		notifyChanged();
	}

	public String getSummaryString() {
	    int value = getValue();
        // Locale.US keeps ASCII digits; hours are unpadded and minutes padded, so 425 gives
        // "7:05".
        return String.format(Locale.US, "%01d:%02d", value / 60, value % 60);
    }
	
    public TimePickerDialogFragment createDialog() {
        final TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        dialog.setPreference(this);
        return dialog;
    }
    
    public static class TimePickerDialogFragment extends BasePreferenceDialogFragmentCompat {
        private TimePickerPreference preference;
        
        public void setPreference(TimePickerPreference preference) {
            this.preference = preference;
        }

        @Override
        protected View onCreateDialogView(Context context) {
            // A fragment recreated by the system finds its preference through the "key" argument.
            preference = (TimePickerPreference) getPreference();
            return preference.onCreateDialogView(LayoutInflater.from(context).inflate(
                    R.layout.timepicker_preference_dialog, null));
        }
        
        @Override
        public void onDialogClosed(final boolean positiveResult) {
            // Needs the preference set by setPreference or onCreateDialogView first.
            preference.onDialogClosed(positiveResult);
        }
    }
}
