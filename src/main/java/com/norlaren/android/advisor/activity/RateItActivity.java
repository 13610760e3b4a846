/*
 * Shows a rate-the-app dialog on creation and acts on the chosen button. onClick makes sure
 * EngineService exists, then passes the choice to its rate manager. Rate opens the store page and
 * calls onCancelRate, later calls onRateLater, and cancel calls onCancelRate. Rate and cancel also
 * send an analytics event. The activity finishes after any button or when the dialog is cancelled.
 */
package com.norlaren.android.advisor.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.service.EngineService;

public class RateItActivity extends BaseActivity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rateit_title);
        builder.setMessage(R.string.rateit_text);

        builder.setPositiveButton(R.string.rateit_ok, this);
        builder.setNeutralButton(R.string.rateit_later, this);
        builder.setNegativeButton(R.string.rateit_cancel, this);
        AlertDialog dialog = builder.create();
        // Back or a tap outside the dialog closes the screen too.
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EngineService.tryCreate(getApplicationContext());
        EngineService engineService = EngineService.getInstance();
        // Without an engine instance nothing is recorded and finish() is not reached.
        if (engineService == null) {
            return;
        }
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                //rate it!
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                ((AdvisorApplication) getApplication()).sendEvent("common", "rate");
                // Points the store at this app's own package name.
                marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                // Recorded before startActivity, so the choice sticks even when no store app can
                // open the link.
                engineService.getRateItManager().onCancelRate();
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    // No app store on this phone: there is nothing to open.
                }
                break;
            case AlertDialog.BUTTON_NEUTRAL: //rate later
                engineService.getRateItManager().onRateLater();
                break;
            case AlertDialog.BUTTON_NEGATIVE: //cancel rate
                ((AdvisorApplication) getApplication()).sendEvent("common", "rate_cancel");
                engineService.getRateItManager().onCancelRate();
                break;
        }
        // Reached for all three buttons, and also for any other which value.
        finish();
    }
}
