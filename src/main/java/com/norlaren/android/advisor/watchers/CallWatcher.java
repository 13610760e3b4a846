/*
 * Tracks unread missed calls for notification, plus a blocking flag that CallReceiver drives
 * around calls. check queries the call log for unread missed calls. blocking is set on ringing. It
 * is cleared by a 15-second delayed release after an answered call, at once after an unanswered
 * one, or on screen off when no call is ringing. The notifying behaviour comes from SimpleWatcher.
 */
package com.norlaren.android.advisor.watchers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.Log;

@SuppressWarnings("ALL")
public class CallWatcher extends SimpleWatcher
{

    /**
     * Matches call-log rows that are missed and not yet read.
     */
    private static final String SELECTION = CallLog.Calls.TYPE+ " == "+
                    CallLog.Calls.MISSED_TYPE+" AND " + CallLog.Calls.IS_READ + " == 0";
	private static final String TAG = "CallWatcher";
    private static final String[] COLS = new String[]{
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.IS_READ,
            CallLog.Calls.TYPE,
            CallLog.Calls.NUMBER};
    /**
     * Delay in milliseconds before blocking is cleared after an answered call.
     */
    private static final int BLOCKING_TIMER = 15000;
    private boolean blocking;
    private boolean isRinging = false;
    /**
     * One shared runnable, so removeCallbacks can cancel whatever release is pending.
     */
    private Runnable blockingReleaser = new Runnable() {
        @Override
        public void run() {
            blocking = false;
            Log.d(TAG, "Blocking DISABLED (scheduled)");
        }
    };
    /**
     * A Handler built with no arguments uses the Looper of the thread that constructs the watcher,
     * so that thread needs one.
     */
    private Handler handler = new Handler();

	public CallWatcher(Context context, StateHandler stateHandler) {
		super(stateHandler, context);
	}

    @Override
    protected StateSwitchTrigger getStateSwitchTrigger() {
        return StateSwitchTrigger.Call;
    }

    @Override
	public boolean isBlocking() {
		return blocking;
	}

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setIsRinging(boolean isRinging){
        this.isRinging = isRinging;
    }

    public boolean isRinging(){
        return isRinging;
    }

    public void postBlockingReleaser() {
        // Posting again without cancelling queues a second release; each one clears blocking when
        // it runs.
        handler.postDelayed(blockingReleaser, BLOCKING_TIMER);
    }

    public void releaseBlockingReleaser() {
        handler.removeCallbacks(blockingReleaser);
    }

    @Override
    public boolean check(Context context, NotificationEvent currentEvent) {

        // Runtime permission checks apply only from Android M on; on earlier versions the
        // permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED){
            return false;
        }

		int count = 0;
		@SuppressWarnings("deprecation")
		Cursor cur = context.getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, COLS, SELECTION, null, null);
		
		if (cur==null) {
            return false;
		}
		
		// An empty cursor means there are no unread missed calls.
		if (!cur.moveToFirst()) {
			cur.close();
            return false;
		}
		
		do {
            count++;
		} while (cur.moveToNext());

        cur.close();
		// Every row is counted, but only whether the count is above zero matters.
		return count > 0;
	}

    @Override
    protected String getEventSavingPrefName(){
        return "pref_calls_eventsRemains";
    }

    @Override
	public void onClick(Context context, NotificationEvent event) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(CallLog.Calls.CONTENT_TYPE).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

    /**
     * While a call is ringing, blocking stays on. Otherwise any pending release is cancelled and
     * blocking ends at once.
     */
    public void onScreenOff() {
        if (isRinging) {
            return;
        }
        handler.removeCallbacks(blockingReleaser);
        blocking = false;
    }

    @Override
    protected int getSharedPrefKeyPrefix() {
        return R.string.pref_calls_prefix;
    }
	
	@Override
	public void destroy(Context context) {
	}

	
}
