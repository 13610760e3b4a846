package com.norlaren.android.advisor.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.activity.RateItActivity;

/**
 * Small rate it manager.
 * Handles rateit control flow - notification presentation, remind later, etc.
 */
public class RateItManager {
    /**
     * Tag used to log events using LogCat.
     */
    public static final String TAG = "RateIt";

    /**
     * Run notification every 24 hours.
     */
    public static final int INTERVAL = 1000 * 60 * 60 * 24;

    public static final String PREF_SCHEDULE = "pref_rateit_schedule";
    public static final String PREF_VERSION = "pref_rateit_version";
    private long notificationSchedule;
    private Context context;
    private boolean showing = false;
    private boolean versionAllowsShow = true;

    public RateItManager(Context context, SharedPreferences prefs){
        this.context = context;
        // When nothing is stored, the default of now + 24h is saved, so a later instance keeps
        // the first showing where it is.
        this.notificationSchedule = prefs.getLong(PREF_SCHEDULE, System.currentTimeMillis() + INTERVAL);
        prefs.edit().putLong(PREF_SCHEDULE, notificationSchedule).apply();

        // Check the current application version in preferences
        int rememberedVersion = prefs.getInt(PREF_VERSION, -1);

        // Check the settings, if RateIt should show
        Log.d(TAG, "Version read: " + rememberedVersion);
        // -1 means the user never cancelled, so any version may show. Otherwise the prompt returns
        // only once the installed version code is above the cancelled one. If the package lookup
        // fails, versionAllowsShow stays true.
        if (rememberedVersion != -1){
            try {
                // Get the package info
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Want to be showee for greater versions
                versionAllowsShow = pInfo.versionCode > rememberedVersion;
                Log.d(TAG, "Version allows showing: " + versionAllowsShow);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All three checks must pass before a notification is posted. The showing flag is not
     * persisted, so a new instance may post again.
     */
    public void update(){
        // Show only after the scheduled time
        if (System.currentTimeMillis() < notificationSchedule){
            return;
        }

        // Check the current application version
        if (!versionAllowsShow){
            return;
        }

        // Show only if not currently showing
        if (showing){
            return;
        }

        addNotification();
        showing = true;
    }

    private void addNotification(){
        Intent intent = new Intent(context, RateItActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), EngineService.channel_id);

        mBuilder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_dialog_info))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(context.getString(R.string.rateit_title))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent);

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means a repeated notify replaces the earlier notification instead of adding
        // another.
        nManager.notify(NotificationsKt.NOTIFICATION_ID_RATE_APP, mBuilder.build());
    }

    /**
     * Callback on cancel rate.
     * Called from instance of RateItActivity.
     */
    public void onCancelRate() {
        // Add current version to not-show list
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.d(TAG, "Disabling showing for version: " + pInfo.versionCode);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_VERSION, pInfo.versionCode);
            // This is also cleared in memory, so this instance stops showing without re-reading
            // preferences.
            versionAllowsShow = false;
            editor.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Cleared even when the version lookup failed, which lets update() post again if the
        // version check still allows it.
        showing = false;
    }

    /**
     * Call rate try later.
     * Called from RateItActivity instance on Later button.
     */
    public void onRateLater(){
        // Remind the user later - increment notification schedule.
        notificationSchedule = System.currentTimeMillis() + INTERVAL;
        // The delay is counted from now, not from the previous schedule.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_SCHEDULE, notificationSchedule);
        Log.d(TAG, "Rescheduling notification..");

        editor.apply();
        // Reset so that update() can post again once the new schedule is reached.
        showing = false;
    }

}
