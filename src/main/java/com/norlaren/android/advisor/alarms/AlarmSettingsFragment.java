/*
 * Binds one alarm to a preference screen. onCreatePreferences finds the alarm by its "id" argument
 * and copies its fields into the preferences. storeSettings copies them back and saves when the
 * guided setup ends. While EngineService reports the upgrade manager blocked, the enabled checkbox
 * is greyed out and no edits are written.
 */
package com.norlaren.android.advisor.alarms;

import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.fragment.GuidedPrefsFragment;
import com.norlaren.android.advisor.preferences.NumberPreference;
import com.norlaren.android.advisor.preferences.RepeatPreference;
import com.norlaren.android.advisor.preferences.SliderPreference;
import com.norlaren.android.advisor.preferences.TimePickerPreference;
import com.norlaren.android.advisor.service.EngineService;

/**
 * Preferences fragment for editing one alarm. The alarm id is read from the
 * arguments to get the currently edited alarm from AlarmManager.
 * 
 * 
 */
public class AlarmSettingsFragment extends GuidedPrefsFragment {

	private Alarm alarm;
	private NumberPreference count;
	private ListPreference delay;
	private CheckBoxPreference enabled;
	private RepeatPreference repeat;
	private TimePickerPreference time;
	private CheckBoxPreference vibrate;
	private SliderPreference volume;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		alarm = AlarmManager.getInstance().getAlarm(
				getArguments().getInt("id"));
		// With no alarm for this id, the activity is closed and every preference field stays null.
		if (alarm == null) {
			getActivity().finish();
			return;
		}
		addPreferencesFromResource(R.xml.alarm_preferences);
		
		enabled = (CheckBoxPreference) findPreference("enabled");
		vibrate = (CheckBoxPreference) findPreference("vibrate");
		volume = (SliderPreference) findPreference("volume");
		time = (TimePickerPreference) findPreference("time");
		repeat = (RepeatPreference) findPreference("repeat");
		count = (NumberPreference) findPreference("count");
		delay = (ListPreference) findPreference("delay");
		
		if(EngineService.getInstance().isUpgradeManagerBlocked()){
			enabled.setEnabled(false);
		}
		
		enabled.setChecked(alarm.isEnabled());
		vibrate.setChecked(alarm.isVibrate());
		volume.setValue(alarm.getVolume());
		time.setValue(alarm.getTime());
		repeat.setDaysOfWeek(alarm.getRepeat());
		count.setValue(alarm.getNotificationsCount());
		// The delay is kept as a string in the list preference; for example, the default 30
		// becomes "30".
		delay.setValue(String.valueOf(alarm.getNotificationDelay()));

		// initialize summaries
		time.setSummary(time.getSummaryString());
		// Uses the same DaysOfWeek description as the list row, but with the flag set to true.
		repeat.setSummary(repeat.getDaysOfWeek().toString(getActivity(), true));
	}

	public void storeSettings() {
		if(EngineService.getInstance().isUpgradeManagerBlocked()) // nothing is stored while blocked
			return;
		alarm.setEnabled(enabled.isChecked());
		alarm.setVibrate(vibrate.isChecked());
		alarm.setVolume(volume.getValue());
		alarm.setRepeat(repeat.getDaysOfWeek());
		alarm.setTime(time.getValue());
		alarm.setNotificationsCount(count.getValue());
		// Parses the list value back to an int, so a non-numeric value would throw
		// NumberFormatException. AlarmManager.update multiplies this number by 1000 when it builds
		// the notification event.
		alarm.setNotificationDelay(Integer.parseInt(delay.getValue()));
		// Notifies listeners, writes all alarms to the default shared preferences and recomputes
		// the next alarm from the new values.
		AlarmManager.getInstance().onAlarmListChanged();
	}

	@Override
	public void onSetupEnded() {
		storeSettings();
		
	}

}
