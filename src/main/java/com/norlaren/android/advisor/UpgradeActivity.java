package com.norlaren.android.advisor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlaren.android.advisor.upgrade.UpgradeManager;

public class UpgradeActivity extends Activity implements OnClickListener {
    /**
     * Code for this activity to inform parent activities of its result. If the
     * user purchased the upgrade, RESULT_FIRST_USER is returned, otherwise
     * CANCELED.
     */
    public static final int ACTIVITY_RESULT_CODE = 1002;

    private ProgressBar progressBar;
    private Button buttonRestore;
    private Button buttonBuy;
    private TextView textPrice;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_upgrade);
	progressBar = (ProgressBar) findViewById(R.id.progressBar);
	buttonRestore = (Button) findViewById(R.id.btnRestore);
	buttonBuy = (Button) findViewById(R.id.btnBuy);
	textPrice = (TextView) findViewById(R.id.txtPrice);

	// Load upgrade price
	PriceUpdateTask priceUpdateTask = new PriceUpdateTask();
	priceUpdateTask.execute();

	buttonRestore.setOnClickListener(this);
	buttonBuy.setOnClickListener(this);

	// This comes after setContentView so the window fills the width and wraps its content in
	// height.
	getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Display a billing error.
     * 
     * @param billingResponse The billing error
     */

    private void showBillingAlert(int billingResponse) {
	progressBar.setVisibility(View.INVISIBLE);
	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	// billingResponse indexes the billing_results array directly, so every code passed here must
	// be a valid index into it, or this throws ArrayIndexOutOfBoundsException.
	alertBuilder.setTitle(getResources().getStringArray(R.array.billing_results)[billingResponse]);
	alertBuilder.setPositiveButton(android.R.string.ok, null);
	alertBuilder.create().show();
    }

    /**
     * Async Task that loads the current price of the upgrade.
     */
    private class PriceUpdateTask extends AsyncTask<Void, Void, String> {
	public PriceUpdateTask() {
	}

	/** {@inheritDoc} */
	@Override
	protected String doInBackground(Void... aParams) {
	    return UpgradeManager.getInstance(getApplicationContext(), (AdvisorApplication) getApplication()).getUpgradePrice(
		    4);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(String aPrice) {
	    // A null price means the price lookup failed.
	    if (aPrice == null) {
		textPrice.setText(getString(R.string.upgrade_price_error));
	    } else {
		textPrice.setText(getString(R.string.upgrade_price, aPrice));
		// Buy and restore are enabled only once a price has loaded; a null price leaves them as
		// they were.
		buttonBuy.setEnabled(true);
		buttonRestore.setEnabled(true);
	    }
	    progressBar.setVisibility(View.INVISIBLE);
	}

    }

    @Override
    public void onClick(View aV) {
	// On the buy path the bar is hidden again only by a billing alert or by onActivityResult.
	progressBar.setVisibility(View.VISIBLE);

	AdvisorApplication application = (AdvisorApplication) getApplication();
	if (aV == buttonBuy) {
	    int buyResult = UpgradeManager.getInstance(getApplicationContext(), application).buyUpgrade(this);
	    if (buyResult != 0) {
		// The error must be displayed explicitly
		showBillingAlert(buyResult);
	    }
	} else if (aV == buttonRestore) {
	    // Restore the purchase on a background thread
	    RestoreAsyncTask restore = new RestoreAsyncTask();
	    restore.execute();
	}
    }

    private void finish(boolean aBought) {
	// RESULT_FIRST_USER reports a purchase; anything else reports RESULT_CANCELED.
	setResult(aBought ? RESULT_FIRST_USER : RESULT_CANCELED);
	finish();
    }

    /**
     * Async task for restoration. Sets the progress bar back to invisible
     * and shows an error. Additionally, finishes the activity if the
     * restoration yielded that the item was bought.
     */
    private class RestoreAsyncTask extends AsyncTask<Void, Void, Integer> {
	private final AdvisorApplication application;

	protected RestoreAsyncTask() {
	    this.application = (AdvisorApplication) getApplication();
	}

	/** {@inheritDoc} */
	@Override
	protected Integer doInBackground(Void... aParams) {
	    return UpgradeManager.getInstance(getApplicationContext(), application).refreshUpgradedState();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(Integer aResult) {
	    boolean bought = false;
	    if (aResult == 0) {
		// The stored state is read only after a refresh returned 0.
		bought = UpgradeManager.getInstance(getApplicationContext(), application).getCurrentState() == UpgradeManager.STATE_PURCHASED;
		if (bought) {
		    finish(true);
		} else {
		    textPrice.setText(R.string.upgrade_not_bought);
		}
	    } else {
		showBillingAlert(aResult);
	    }

	    progressBar.setVisibility(View.INVISIBLE);
	}

    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
	// Only request code 1001 is treated as the purchase flow; all other codes go to the
	// superclass.
	if (aRequestCode == 1001) {
	    // This hides the progress bar that onClick showed before starting the purchase.
	    progressBar.setVisibility(View.INVISIBLE);
	    // User is attempting to buy the upgrade.
	    int buyResult = UpgradeManager.getInstance(getApplicationContext(), (AdvisorApplication) getApplication()).onBuyActivityResult(
		    aResultCode, aIntent);
	    // Result 0 means the purchase succeeded and 1 means the user cancelled, which closes
	    // nothing and shows no alert.
	    if (buyResult == 0) {
		finish(true);
	    } else if (buyResult != 1) {
		// Any result other than success or user cancellation is shown
		// as an error.
		showBillingAlert(buyResult);
	    }

	} else {
	    super.onActivityResult(aRequestCode, aResultCode, aIntent);
	}
    }

}
