/*
 * Base for plain activities: every subclass gets its context wrapped by LocaleHelper.onAttach
 * before the activity attaches it.
 */
package com.norlaren.android.advisor.activity;

import android.app.Activity;
import android.content.Context;

import com.norlaren.android.advisor.utils.LocaleHelper;

public abstract class BaseActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
