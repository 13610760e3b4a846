/*
 * Holds process-wide services: a Google Analytics tracker and a job queue, each built lazily, plus
 * a static flavor flag. attachBaseContext passes the base context through LocaleHelper before
 * anything else runs. onCreate then switches the flavor to the normal one and signals the backup
 * service. Both lazy getters are synchronized on the application instance, so concurrent first
 * calls build a single object. sendEvent and sendEventRaw both go through getTracker, so the first
 * event sent creates the tracker.
 */
package com.norlaren.android.advisor;

import android.app.backup.BackupManager;
import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.norlaren.android.advisor.utils.LocaleHelper;
import com.norlaren.android.advisor.utils.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class AdvisorApplication extends MultiDexApplication {

    private static final String TAG = "App";

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    public static final String FLAVOR_LIMITED = "limited";
    public static final String FLAVOR_DEFAULT = "normal";
    /**
     * Starts as the limited flavor. Within this class it is reassigned only in onCreate, so
     * isFlavorLimited returns true until onCreate has run.
     */
    public static String currentFlavor = FLAVOR_LIMITED;

    private Tracker tracker;
    private JobManager jobManager;

    @Override
    protected void attachBaseContext(Context base) {
        // The base is wrapped before super receives it, so resources resolved from this context
        // use the locale LocaleHelper chose.
        super.attachBaseContext(LocaleHelper.onAttach(base));
        MultiDex.install(this);
    }

    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Log.v(TAG, "Creating tracker");
            tracker = analytics.newTracker(PROPERTY_ID);

        }

        // Runs on every call, not only when the tracker is first created.
        tracker.enableAdvertisingIdCollection(true);
        return tracker;
    }

    /**
     * The app's job queue, created on first use.
     */
    synchronized public JobManager getJobManager() {
        if (jobManager == null) {
            jobManager = new JobManager(new Configuration.Builder(this).build());
        }
        return jobManager;
    }

    public static AdvisorApplication getInstance() {
        return AdvisorApplication_.getInstance();
    }

    public static boolean isFlavorLimited() {
        return currentFlavor.equals(FLAVOR_LIMITED);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        currentFlavor = FLAVOR_DEFAULT;

        // Backup data
        BackupManager backupManager = new BackupManager(this);
        // Asks the Android backup service to schedule a backup of the app's data; no backup
        // happens synchronously here.
        backupManager.dataChanged();
    }


    public void sendEvent(String category, String action) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
        Log.d(TAG,"Sending analytics event: "+category+":"+action);
    }
    public void sendEventRaw(Map<String,String> params) {
        getTracker().send(params);
    }
}
