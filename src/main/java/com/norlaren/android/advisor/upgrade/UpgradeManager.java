package com.norlaren.android.advisor.upgrade;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.android.vending.billing.IInAppBillingService;
import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.UpgradeActivity;
import com.norlaren.android.advisor.activity.SettingsActivity_;
import com.norlaren.android.advisor.events.EvTrialUpdated;
import com.norlaren.android.advisor.events.EventBus_;
import com.norlaren.android.advisor.service.AlarmBroadcastReceiver;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The trial and the upgrade. The trial starts on first use; its end and the latest time seen are
 * kept in a private file, so that neither a setting nor a clock moved back gives days back. The
 * upgrade counts only for a purchase the billing service reports and UpgradeVerifier accepts.
 */
public class UpgradeManager {
    private static final String TAG = "UpgradeManager";

    public static final int STATE_TRIAL = 0;
    public static final int STATE_EXPIRED = 1;
    public static final int STATE_PURCHASED = 2;
    public static final int BUY_REQUEST_CODE = 1001;
    public static final String SKU_UPGRADE = "upgrade";

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final int TRIAL_DAYS = 7;
    private static final int PROLONG_DAYS = 7;
    /**
     * The trial reminder is planned once this many days or fewer are left, while its ring (two
     * days ahead at 10:00, see AlarmBroadcastReceiver.planNotification) still comes before the end.
     */
    private static final int REMIND_DAYS = 3;
    private static final int BILLING_API = 3;
    private static final String TRIAL_FILE = "trial";

    private static UpgradeManager instance;

    private final Context context;
    private final SharedPrefsManager_ prefs;
    private final File trialFile;
    private long trialEnd;
    private long lastSeen;
    private long lastSaved;
    private boolean purchased;
    private IInAppBillingService billing;

    public static class ShopNotReadyException extends Exception {
    }

    public static synchronized UpgradeManager getInstance(Context context, AdvisorApplication application) {
        if (instance == null) {
            instance = new UpgradeManager(application != null ? application : context.getApplicationContext());
        }
        return instance;
    }

    private UpgradeManager(Context context) {
        this.context = context;
        prefs = new SharedPrefsManager_(context);
        trialFile = new File(context.getFilesDir(), TRIAL_FILE);
        loadTrial();

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billing = IInAppBillingService.Stub.asInterface(service);
                new Thread(UpgradeManager.this::refreshUpgradedState).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billing = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void loadTrial() {
        byte[] data = new byte[16];
        try (FileInputStream in = new FileInputStream(trialFile)) {
            if (in.read(data) == data.length) {
                byte[] half = new byte[8];
                System.arraycopy(data, 0, half, 0, 8);
                trialEnd = Utils.byteArrayToLong(half);
                System.arraycopy(data, 8, half, 0, 8);
                lastSeen = Utils.byteArrayToLong(half);
                return;
            }
        } catch (IOException e) {
            // no trial file yet
        }
        long now = Utils.nowUtc();
        // A trial that was started before but whose file is gone has ended.
        trialEnd = prefs.trialStarted().get() ? 0 : now + TRIAL_DAYS * DAY;
        lastSeen = now;
        prefs.trialStarted().put(true);
        writeTrial();
    }

    private synchronized void writeTrial() {
        byte[] data = new byte[16];
        byte[] half = new byte[8];
        Utils.longToByteArray(trialEnd, half);
        System.arraycopy(half, 0, data, 0, 8);
        Utils.longToByteArray(lastSeen, half);
        System.arraycopy(half, 0, data, 8, 8);
        try (FileOutputStream out = new FileOutputStream(trialFile)) {
            out.write(data);
            lastSaved = lastSeen;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save the trial: " + e);
        }
    }

    /**
     * Remembers the latest time seen, at most once a minute, so that moving the clock back does
     * not lengthen the trial.
     */
    public void saveTrial() {
        lastSeen = Math.max(lastSeen, Utils.nowUtc());
        if (lastSeen - lastSaved >= 60 * 1000L) {
            writeTrial();
        }
    }

    public int getTrialDaysTotal() {
        return TRIAL_DAYS;
    }

    public int getTrialDaysRemains() {
        long left = trialEnd - Math.max(lastSeen, Utils.nowUtc());
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    public boolean isTrialExpired() {
        return getTrialDaysRemains() == 0;
    }

    /**
     * Gives PROLONG_DAYS more, counted from now when the trial has already ended.
     */
    public void prolongTrial() {
        trialEnd = Math.max(trialEnd, Math.max(lastSeen, Utils.nowUtc())) + PROLONG_DAYS * DAY;
        writeTrial();
        new Handler(Looper.getMainLooper()).post(() -> EventBus_.getInstance_(context).post(new EvTrialUpdated()));
    }

    public int getCurrentState() {
        if (purchased) return STATE_PURCHASED;
        return isTrialExpired() ? STATE_EXPIRED : STATE_TRIAL;
    }

    public boolean isBlocked() {
        return getCurrentState() == STATE_EXPIRED;
    }

    public boolean isInitialized() {
        return billing != null;
    }

    /**
     * The price of the upgrade, waiting up to the given seconds for the shop; null when the shop
     * gives none.
     */
    public String getUpgradePrice(int waitSeconds) {
        for (int i = 0; billing == null && i < waitSeconds * 10; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (billing == null) return null;
        Bundle skus = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        list.add(SKU_UPGRADE);
        skus.putStringArrayList("ITEM_ID_LIST", list);
        Bundle details = billing.getSkuDetails(BILLING_API, context.getPackageName(), "inapp", skus);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (details.getInt("RESPONSE_CODE") != 0 || detailsList == null || detailsList.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(detailsList.get(0)).getString("price");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Starts the shop's buy flow. 0 when it started, otherwise the billing response code.
     */
    public int buyUpgrade(Activity activity) {
        if (billing == null) return IInAppBillingService.RESULT_BILLING_UNAVAILABLE;
        Bundle buy = billing.getBuyIntent(BILLING_API, context.getPackageName(), SKU_UPGRADE, "inapp", "");
        int response = buy.getInt("RESPONSE_CODE");
        PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
        if (response != 0 || pendingIntent == null) return response;
        try {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            return 6;
        }
        return 0;
    }

    /**
     * Reads the purchases the shop reports. 0 when it answered, otherwise its response code.
     */
    public int refreshUpgradedState() {
        if (billing == null) return IInAppBillingService.RESULT_BILLING_UNAVAILABLE;
        Bundle owned = billing.getPurchases(BILLING_API, context.getPackageName(), "inapp", null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != 0) return response;
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        boolean bought = false;
        for (int i = 0; data != null && signatures != null && i < data.size(); i++) {
            bought |= isUpgradePurchase(data.get(i), signatures.get(i));
        }
        purchased = bought;
        return 0;
    }

    /**
     * The result of the buy flow: 0 bought, 1 cancelled, otherwise a billing response code.
     */
    public int onBuyActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) return 1;
        if (resultCode != Activity.RESULT_OK || data == null) return 6;
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        if (response != 0) return response;
        if (!isUpgradePurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            return 6;
        }
        purchased = true;
        return 0;
    }

    /**
     * A purchase of the upgrade whose signature the embedded key accepts.
     */
    private static boolean isUpgradePurchase(String purchaseData, String signature) {
        try {
            return UpgradeVerifier.verifyPurchase(purchaseData, signature)
                    && SKU_UPGRADE.equals(new JSONObject(purchaseData).optString("productId"));
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    /**
     * Opens the upgrade screen.
     */
    public void tryUpgrade(Activity activity) throws ShopNotReadyException {
        if (!isInitialized()) throw new ShopNotReadyException();
        activity.startActivityForResult(new Intent(activity, UpgradeActivity.class), BUY_REQUEST_CODE);
    }

    /**
     * The trial's reminders, each once: before the trial ends a reminder is planned; once it has
     * ended the questionnaire that prolongs it is offered.
     */
    public void offer() {
        if (purchased) return;
        if (!isTrialExpired()) {
            Calendar ring = Calendar.getInstance();
            ring.add(Calendar.DAY_OF_YEAR, 2);
            ring.set(Calendar.HOUR_OF_DAY, 10);
            ring.set(Calendar.MINUTE, 0);
            if (getTrialDaysRemains() <= REMIND_DAYS && ring.getTimeInMillis() < trialEnd && !prefs.offerPlanned().get()) {
                AlarmBroadcastReceiver.Companion.planNotification(context, context.getString(R.string.trial_reminder));
                prefs.edit().offerPlanned().put(true).apply();
            }
        } else if (!prefs.questionnaireOffered().get() && !prefs.questionnaireSent().get()) {
            Intent intent = SettingsActivity_.intent(context).mShowQuestionnarie(true).get()
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EngineService.channel_id)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.questionnaire_offer))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(TAG, 0, builder.build());
            prefs.edit().questionnaireOffered().put(true).apply();
        }
    }
}
