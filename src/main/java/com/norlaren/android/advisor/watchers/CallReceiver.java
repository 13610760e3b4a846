/*
 * Handles phone-state broadcasts and drives CallWatcher's blocking flag and missed-call detection.
 * Ringing turns blocking on and cancels any pending release, and going off-hook marks the call as
 * answered. On idle, an answered call schedules a delayed release, while an unanswered one clears
 * blocking at once. A call that rang but was never answered also posts a missed-call event.
 */
package com.norlaren.android.advisor.watchers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.Log;

public class CallReceiver extends BroadcastReceiver {
	/**
	 * Set by OFFHOOK and read at IDLE of the same call, so it depends on one receiver object
	 * seeing both broadcasts.
	 */
	private boolean isReceived = false;
    private static final String TAG = "CallWatcher";

    @Override
	public void onReceive(Context context, Intent intent) {

        if (AdvisorApplication.isFlavorLimited()){
            return;
        }

        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		if (stateStr == null) {
			return;
		}

		// Starts the engine service if needed. Broadcasts that arrive while there is no instance
		// or no call watcher are dropped.
		EngineService.tryCreate(context.getApplicationContext());
		EngineService engineService = EngineService.getInstance();
		if (engineService == null) {
			return;
		}
		CallWatcher callWatcher = engineService.getCallWatcher();
		if (callWatcher == null) {
			return;
		}

        if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            callWatcher.setIsRinging(true);
            Log.d(TAG, "Blocking ENABLED");
            callWatcher.setBlocking(true);
            // Cancels a release still pending from an earlier call, so it cannot clear blocking
            // during this call.
            callWatcher.releaseBlockingReleaser();
        }

        if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            isReceived = true;
        }

        if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

            if (isReceived) {
                callWatcher.postBlockingReleaser();
            } else {
                callWatcher.setBlocking(false);
                Log.d(TAG, "Blocking DISABLED");
            }

            // Ringing is stored on the watcher, not here. Ringing without going off-hook counts as
            // missed.
            if (callWatcher.isRinging() && !isReceived) {
                callWatcher.postEvent(false);
            }

            // Reset so the next call starts out unanswered and not ringing.
            isReceived = false;
            callWatcher.setIsRinging(false);
        }		
	}
}
