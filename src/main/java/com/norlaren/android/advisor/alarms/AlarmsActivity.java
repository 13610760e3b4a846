/*
 * Lists the alarms through AlarmsAdapter and shows a placeholder text instead when there are none.
 * The toolbar menu adds a new alarm by creating it in AlarmManager and opening its settings
 * screen.
 */
package com.norlaren.android.advisor.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.BaseAppCompatActivity;

/**
 * Shows the list of alarms.
 */
public class AlarmsActivity extends BaseAppCompatActivity {

	private AlarmsAdapter adapter;
	private ListView listView;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is an AlarmListChangeListener, since onDestroy removes it from AlarmManager.
		adapter = new AlarmsAdapter(this);
		setContentView(R.layout.alarms_list_layout);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);

		listView.setItemsCanFocus(true);
		registerForContextMenu(listView);
		listView.setOnCreateContextMenuListener(this);
		textView = (TextView) findViewById(R.id.textEmptyPlaceholder);
	}

	void setToolbar(Toolbar toolbar) {
	// Sets the Toolbar to act as the ActionBar for this Activity window.
		setSupportActionBar(toolbar);
		toolbar.setLogo(R.mipmap.ic_launcher); // Change toolbar logo
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The choice between list and placeholder is made only on resume, for example after
		// returning from the settings screen.
		if (adapter.isEmpty()) {
			listView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_alarms, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Removing the adapter stops the AlarmManager singleton from calling back into a destroyed
		// activity.
		AlarmManager.getInstance().removeListener(adapter);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_alarms_add) {
			// createAlarm only appends to the list. The alarm is saved, and the next alarm
			// recomputed, on a later onAlarmListChanged, such as the one storeSettings makes.
			Alarm alarm = AlarmManager.getInstance().createAlarm();
			Intent intent = new Intent(AlarmsActivity.this,
					AlarmSettings_.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", alarm.getId());
			intent.putExtras(bundle);
			startActivity(intent);
			((AdvisorApplication) getApplication()).sendEvent("common",
					"alarm_added");
			return true;
		}
		// Returning false leaves other menu items to the default handling.
		return false;
	}
}
