/*
 * Keeps a set of repeat weekdays as a DaysOfWeek and persists its coded integer as a string. The
 * nested dialog fragment sends dialog building and closing to this preference.
 * onPrepareDialogBuilder copies the committed days into a scratch copy, and checkbox clicks edit
 * only that copy. onDialogClosed copies the scratch back only on a positive result. setDaysOfWeek
 * overwrites both copies and the summary, and notifyChanged persists the committed value.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.alarms.DaysOfWeek;

public class RepeatPreference extends ListPreference {

	/**
	 * Committed selection; it is the only copy persisted and shown in the summary.
	 */
	private DaysOfWeek daysOfWeek = new DaysOfWeek(0);
	/**
	 * Scratch selection edited by the dialog's checkboxes and discarded on cancel.
	 */
	private DaysOfWeek newDaysOfWeek = new DaysOfWeek(0);
	
	public RepeatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String[] weekdays = context.getResources().getStringArray(R.array.settings_weekdays);
		setEntries(weekdays);
		setEntryValues(weekdays);
	}

	protected void onDialogClosed(boolean positiveResult) {
		// On cancel nothing is copied, and the next dialog reloads the scratch copy from
		// daysOfWeek.
		if (!positiveResult) return; 
		daysOfWeek.set(newDaysOfWeek);
		setSummary(daysOfWeek.toString(getContext(), true));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The stored form is the decimal string of the coded days, so a non-numeric persisted or
		// default string makes Integer.valueOf throw NumberFormatException.
		int newValue = Integer.valueOf(restoreValue ? getPersistedString((String) defaultValue) : (String) defaultValue);
		setValue(newValue);
	}
	
	private void setValue(int value) {
		setDaysOfWeek(new DaysOfWeek(value));
		notifyChanged();
	}
	
	@Override
	protected void notifyChanged() {
		// Writes the coded value as a string, the same form onSetInitialValue parses back.
		if (shouldPersist()) persistString(String.valueOf(daysOfWeek.getCoded()));
		super.notifyChanged();		
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] items = getEntries();
        // Resets the scratch copy so clicks from an earlier cancelled dialog do not carry over.
        newDaysOfWeek.set(daysOfWeek);
        // Checked states start from the committed days; each click sets or clears index `which` in
        // the scratch copy only.
        builder.setMultiChoiceItems(items, daysOfWeek.getBooleanArray(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean checked) {
                        newDaysOfWeek.set(which, checked);
                    }
                });
	}

	public void setDaysOfWeek(DaysOfWeek weeks) {
		daysOfWeek.set(weeks);
		newDaysOfWeek.set(weeks);
		
		setSummary(weeks.toString(getContext(), true));
	}

	public DaysOfWeek getDaysOfWeek() {
		return daysOfWeek;
	}
	
	public RepeatDialogFragment createDialog() {
	    final RepeatDialogFragment dialog = new RepeatDialogFragment();
	    // The preference is set directly here, and onPrepareDialogBuilder replaces it from
	    // getPreference when the fragment is shown.
	    dialog.setPreference(this);
	    return dialog;
	}

	public static class RepeatDialogFragment extends BasePreferenceDialogFragmentCompat {
	    private RepeatPreference preference;
	    
	    public void setPreference(RepeatPreference preference) {
	        this.preference = preference;
        }

	    @Override
	    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
	        // A fragment recreated by the system finds its preference through the "key" argument.
	        preference = (RepeatPreference) getPreference();
	        preference.onPrepareDialogBuilder(builder);
	    }
	    
	    @Override
	    public void onDialogClosed(final boolean positiveResult) {
	        // Needs the preference field set, either by setPreference or by
	        // onPrepareDialogBuilder, before the dialog closes.
	        preference.onDialogClosed(positiveResult);
	    }
	    
	}

}
