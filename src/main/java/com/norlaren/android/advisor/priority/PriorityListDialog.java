package com.norlaren.android.advisor.priority;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.norlaren.android.advisor.R;

/**
 * Lists the event kinds in priority order; a tap moves one up, OK saves the order to
 * pref_priority.
 */
public class PriorityListDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PriorityAdapter adapter = new PriorityAdapter(getActivity());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> adapter.moveUp(position));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setup_main_notification)
                .setView(listView)
                .setPositiveButton(R.string.ok, (dialog, which) -> adapter.savePreferences())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
