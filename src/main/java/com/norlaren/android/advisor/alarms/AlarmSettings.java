package com.norlaren.android.advisor.alarms;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.activity.BaseAppCompatActivity;

/**
 * Edits one alarm (the intent's "id" extra) in AlarmSettingsFragment and stores it when the user
 * leaves.
 */
public class AlarmSettings extends BaseAppCompatActivity {

    private AlarmSettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
        fragment = (AlarmSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.alarm_settings_content);
        if (fragment == null) {
            fragment = new AlarmSettingsFragment();
            Bundle args = new Bundle();
            args.putInt("id", getIntent().getIntExtra("id", -1));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.alarm_settings_content, fragment).commit();
        }
    }

    void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onPause() {
        if (isFinishing()) {
            fragment.storeSettings();
        }
        super.onPause();
    }
}
