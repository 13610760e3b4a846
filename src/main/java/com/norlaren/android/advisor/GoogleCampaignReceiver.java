/*
 * Handles install-referrer broadcasts. It takes the campaign ID from the referrer extra and
 * reports it to the configured server in a background request. It then forwards the same intent to
 * the Google Analytics CampaignTrackingReceiver. The server base URL comes from default shared
 * preferences, falling back to QuestionnaireService.SERVER_URL.
 */
package com.norlaren.android.advisor;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.norlaren.android.advisor.activity.SettingsActivity;
import com.norlaren.android.advisor.service.QuestionnaireService;
import com.norlaren.android.advisor.utils.Log;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.net.URL;
import java.net.URLConnection;

public class GoogleCampaignReceiver extends BroadcastReceiver {
    private static final String TAG = "GoogleCampaignReceiver";

    /**
     * Path and query prefix appended to the server base URL; the campaign ID follows it as is.
     */
    private static final String REFERRER = "/referrer?referrer=";

    private void showNotification(String title, String message, Context ctx) {
        Intent openApp = new Intent();
        openApp.putExtra(SettingsActivity.NOTIFICATION_EXTRA, true);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx.getApplicationContext());

        builder.setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                        R.mipmap.ic_launcher))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis());

        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 999 means each new notification from this method replaces the previous one.
        mNotificationManager.notify(999, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract referrer from the Intent
        String referrer = intent.getStringExtra("referrer");
        // A broadcast without a referrer extra is ignored entirely and is not forwarded to
        // Analytics either.
        if (referrer == null) {
            return;
        }
        // Extract Campaign ID from referrer
        String campaignID = referrer.substring(referrer.indexOf('=') + 1);
        Log.i(TAG,"Referrer found: "+campaignID);

        // Send referrer info to server
        new UploadingTask().execute(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(QuestionnaireService.PREF_SERVER_URL, QuestionnaireService.SERVER_URL) + REFERRER + campaignID);

        // The upload is only started, not awaited, before this line, so Analytics receives the
        // referrer whatever the upload's outcome.
        new CampaignTrackingReceiver().onReceive(context,intent);
    }

    private class UploadingTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                Log.d(TAG,"Submitting: "+url.toString());
                URLConnection connection = url.openConnection();
                // Both timeouts are 10 seconds; a slow or unreachable server ends in the catch
                // block below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                Log.d(TAG,"Referrer submitted ok");
                // Reading the input stream waits for the server's response, and for HTTP it throws
                // on error statuses, which lands in the catch. The body is not needed, so the
                // stream is closed at once.
                connection.getInputStream().close();
            }
            catch (Exception ex) {
                // Any failure, including a malformed URL, is logged and dropped; there is no
                // retry.
                Log.e(TAG,"Referrer submit failed");
                ex.printStackTrace();
            }
            return null;
        }
    }
}
