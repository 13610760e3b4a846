/*
 * Base for AppCompat activities: each subclass's base context is passed through
 * LocaleHelper.onAttach before the activity attaches it.
 */
package com.norlaren.android.advisor.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.norlaren.android.advisor.utils.LocaleHelper;

public abstract class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
