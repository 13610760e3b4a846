/*
 * Base for preference dialog fragments that attaches them with the context LocaleHelper.onAttach
 * returns instead of the one given.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.norlaren.android.advisor.utils.LocaleHelper;

abstract class BasePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    @Override
    public void onAttach(Context context) {
        context = LocaleHelper.onAttach(context);
        super.onAttach(context);
    }
}
