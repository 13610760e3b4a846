/*
 * Checks at most once per stored interval whether the store offers a newer build. It does this
 * only while the enable preference is on. checkVersion gates on both preferences, then starts a
 * CheckVersionTask. That task fetches version.json on a background thread, reads "version-code"
 * and "version-name", pushes the next check a day ahead and compares the code with the installed
 * versionCode. When the served code is higher, onPostExecute shows a yes/no dialog, and the same
 * task object handles the click: yes sends an analytics event and opens the market listing for the
 * package.
 */
package com.norlaren.android.advisor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Checks for the application version. If we have newer version, offers update.
 */
public class VersionChecker {
    public static final String TAG = "VersionChecker";

    // Time of the next scheduled version check
    public static final String PREF_LAST_UPDATE = "pref_version_schedule";
    /**
     * The check is on unless this preference was stored as false.
     */
    public static final String PREF_ENABLE = "pref_checkversion";
    public static final String VERSION_FILE = "version.json";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    public static final int UPDATE_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Used only in onClick, to reach the application object for the analytics event.
     */
    private Activity activity;

    public VersionChecker(Activity activity){
        this.activity = activity;
    }

    public void checkVersion(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Check if we should update
        boolean update = prefs.getBoolean(PREF_ENABLE, true);
        if (!update){
            Log.i(TAG, "Version check is disabled. Skipping");
            return;
        }

        // Check the last schedule
        long lastSchedule = prefs.getLong(PREF_LAST_UPDATE, 0);
        long now = System.currentTimeMillis();
        // The default of 0 lets the first check run. After a successful fetch the stored value is
        // the fetch time plus one day, so calls before then return here.
        if (lastSchedule >= now){
            Log.i(TAG, "Version interval not reached. Skipping");
            return;
        }

        // Schedule
        CheckVersionTask task = new CheckVersionTask(context);
        task.execute();
    }

    /**
     * The task is also the dialog's click listener, so onClick can read the appPackage value set
     * in doInBackground.
     */
    class CheckVersionTask extends AsyncTask<Void, Void, String> implements DialogInterface.OnClickListener {
        private Context context;
        private String appPackage;

        public CheckVersionTask(Context context){
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any failure here yields null and no dialog, whether a network error, malformed JSON,
            // a missing key or a failed package lookup. The schedule is written only after parsing
            // succeeds, so a failed attempt leaves the next call free to retry.
            try {
                // Check if new version is available
                String url = VersionChecker.getVersionUrl();
                Log.i(TAG, "Checking version: " + url);
                URL checkedUrl = new URL(url);
                URLConnection connection = checkedUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                // Open the stream
                connection.connect();
                InputStream is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                StringBuilder sb = new StringBuilder();
                int c;
                while((c = isr.read()) != -1){
                    sb.append((char)c);
                }

                // Process string as JSON
                JSONObject json = new JSONObject(sb.toString());
                // getInt throws if "version-code" is absent or not numeric, and the catch below
                // turns that into a null result.
                int newVersion  = json.getInt("version-code");
                String versionName = json.getString("version-name");
                Log.i(TAG, "Version found. Code: " + newVersion + " name: " + versionName);
                isr.close();

                // Here the version and schedule is OK
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // The next check time is saved before the comparison. When the served version is
                // not newer, the checks still pause for a day.
                editor.putLong(PREF_LAST_UPDATE, System.currentTimeMillis() + UPDATE_INTERVAL);
                editor.apply();

                // Get current version from package info
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                this.appPackage = pInfo.packageName;

                // Compare the version read from the server with current
                if (newVersion > pInfo.versionCode){
                    Log.i(TAG, "Found version " + newVersion + " is higher than current: " + pInfo.versionCode);
                    return versionName;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String versionName) {
            // Null means either an error or no newer version, and neither shows anything.
            if (versionName == null){
                return;
            }

            // The dialog is built on the context given to checkVersion, which has to be able to
            // show a window, such as an Activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.version_update_available, versionName));
            builder.setPositiveButton(android.R.string.yes, this);
            builder.setNegativeButton(android.R.string.no, this);

            AlertDialog dialog = builder.create();
            dialog.show();

            super.onPostExecute(versionName);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts. Negative and any other button do nothing beyond the
            // dialog's own dismissal.
            switch (which){
                default: break;

                case DialogInterface.BUTTON_POSITIVE:
                    ((AdvisorApplication)activity.getApplication()).sendEvent("common", "update");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market: scheme with the package name from doInBackground asks the store
                    // app to open this app's listing.
                    intent.setData(Uri.parse("market://details?id=" + this.appPackage));
                    context.startActivity(intent);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }

        }
    }

    /**
     * The file name is appended with no separator, so the store URL must already end in a slash.
     */
    public static String getVersionUrl() {
        return CharacterManager.getStoreUrl() + VERSION_FILE;
    }
}
