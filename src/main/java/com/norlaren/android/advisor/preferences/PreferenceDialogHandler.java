/*
 * Picks the dialog fragment for the preference types with custom dialogs, gives it the preference
 * key and target fragment, and shows it under the given tag. It returns true only when it showed a
 * dialog. It returns false when the type is not handled or a fragment with that tag already
 * exists.
 */
package com.norlaren.android.advisor.preferences;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

public class PreferenceDialogHandler {

    public static boolean handlePreferenceDisplayDialog(Preference preference, Fragment fragment, String tag) {
        // check if dialog is already showing
        if (fragment.getFragmentManager().findFragmentByTag(tag) != null) {
            return false;
        }

        final DialogFragment dialog;
        if (preference instanceof RepeatPreference) {
            dialog = ((RepeatPreference)preference).createDialog();
        }
        else if (preference instanceof NumberPreference) {
            dialog = NumberPreference.createDialog((NumberPreference)preference);
        }
        else if (preference instanceof TimePickerPreference) {
            dialog = ((TimePickerPreference)preference).createDialog();
        }
        else if (preference instanceof DescriptionListPreferences) {
            dialog = ((DescriptionListPreferences)preference).createDialog();
        }
        else {
            return false;
        }

        // The dialog fragments' getPreference looks up the "key" argument through the target
        // fragment, so both are set before show.
        final Bundle args = new Bundle(1);
        args.putString("key", preference.getKey());
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getFragmentManager(), tag);
        return true;
    }

}
