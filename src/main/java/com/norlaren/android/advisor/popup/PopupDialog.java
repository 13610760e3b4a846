/*
 * Builds an AlertDialog from resource ids and click handlers set before the dialog is shown. All
 * settings are static fields, so every PopupDialog instance shares them and onCreateDialog uses
 * whatever was set last. Callers therefore call clearSettings, then the setters, then show.
 */
package com.norlaren.android.advisor.popup;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class PopupDialog
        extends DialogFragment {
    static int titleId = -1;
    static int messageId = -1;

    static boolean setPositiveButton = false;
    static boolean setNegativeButton = false;

    static int positiveButtonTextId = -1;
    static int negativeButtonTextId = -1;

    public interface OnClickHandler {
        void HandleClicked();
    }

    static OnClickHandler onOkClickHandler = null;
    static OnClickHandler onCancelClickHandler = null;

    /**
     * Resets the title, the message and both button flags; the button text ids and handlers keep
     * their old values until the add methods replace them.
     */
    public void clearSettings()
    {
        messageId = -1;
        titleId = -1;
        setPositiveButton = false;
        setNegativeButton = false;
    }

    public void setTitle(int id) {
        titleId = id;
    }

    public void setMessage(int id) {
        messageId = id;
    }

    public void addOkButton(int id, OnClickHandler onClickHandler)
    {
        setPositiveButton = true;

        positiveButtonTextId = id;
        onOkClickHandler = onClickHandler;
    }

    public void addCancelButton(int id, OnClickHandler onClickHandler)
    {

        setNegativeButton = true;
        negativeButtonTextId = id;
        onCancelClickHandler = onClickHandler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getActivity());
        // The cleared value -1 leaves the title or message out, while any id of zero or more is
        // passed to the builder.
        if (titleId >= 0) dialogBuilder.setTitle(titleId);
        if (messageId >= 0) dialogBuilder.setMessage(messageId);


        if (setPositiveButton)
            dialogBuilder.setPositiveButton(positiveButtonTextId, (dialog, whichButton) -> {
                if (onOkClickHandler != null)
                    onOkClickHandler.HandleClicked();
            });

        if (setNegativeButton)
            dialogBuilder.setNegativeButton(negativeButtonTextId, (dialog, whichButton) -> {
                if (onCancelClickHandler != null)
                    onCancelClickHandler.HandleClicked();
            });
        return dialogBuilder.create();
    }
}
