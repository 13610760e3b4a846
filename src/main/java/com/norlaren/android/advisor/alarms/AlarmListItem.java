/*
 * Wraps one Alarm as a list row. getView inflates the row once and caches it, and update copies
 * the alarm's title, repeat description and enabled flag into the widgets. A tap on the checkbox
 * area toggles the alarm in place; a tap on the row or on the time area opens the settings screen
 * for it.
 */
package com.norlaren.android.advisor.alarms;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norlaren.android.advisor.R;

/**
 * This class represents one alarm item in list.
 *
 */
public class AlarmListItem implements View.OnClickListener{
	/** Reference to parent adapter */
	private AlarmsAdapter adapter;
	private Alarm alarm;
	private TextView title;
	private TextView comment;
	private CheckBox checkBox;
	private View view;
	private View checkBoxView;

	public AlarmListItem(Alarm alarm, AlarmsAdapter adapter) {
		this.alarm = alarm;
		this.adapter = adapter;
	}


	/**
	 * @param parent parent view group
	 * @param inflater instance of inflater in this context
	 * @return the item view, inflated once and reused
	 */
	public View getView(ViewGroup parent, LayoutInflater inflater) {
		// Returning the cached view means later calls ignore parent and inflater, and update is
		// not rerun here.
		if(view != null)
			return view;
		view = inflater.inflate(R.layout.alarm_item_layout, parent, false);
		title = (TextView) view.findViewById(R.id.mdAlarmTitle);
		comment = (TextView) view.findViewById(R.id.stAlarmComment);
		checkBox = (CheckBox)view.findViewById(R.id.cbAlarmItem);
		checkBoxView = view.findViewById(R.id.vAlarmItem);

		update();
		checkBoxView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle writes straight into the shared Alarm. onAlarmListChanged then
				// notifies listeners, saves every alarm and recomputes the next alarm.
				alarm.setEnabled(!alarm.isEnabled());
				checkBox.setChecked(alarm.isEnabled());
				AlarmManager.getInstance().onAlarmListChanged();
			}
		});
		view.setOnClickListener(this);
		view.findViewById(R.id.vTimeAndRepeat).setOnClickListener(this);
		return view;
	}

	public Alarm getAlarm() {
		return alarm;
	}

	public void update() {
		// Before getView has run there are no widgets, so update does nothing.
		if (title == null)
			return;
		title.setText(alarm.getTitle());
		comment.setVisibility(alarm.getRepeat().isRepeatSet() ? View.VISIBLE
				: View.GONE);
		comment.setText(alarm.getComment(view.getContext()));
		checkBox.setChecked(alarm.isEnabled());
	}


	@Override
	public void onClick(View v) {
		// Passes the alarm id under key "id", the same key AlarmSettingsFragment reads from its
		// arguments.
		Intent intent = new Intent(v.getContext(), AlarmSettings_.class);
		intent.putExtra("id", alarm.getId());
		v.getContext().startActivity(intent);

	}

}
