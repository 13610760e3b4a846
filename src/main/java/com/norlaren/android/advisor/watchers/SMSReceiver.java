/*
 * For each broadcast, unless the limited flavour is active, makes sure the engine service exists
 * and posts an event to its SMS watcher. It stops quietly when the service or the watcher is
 * missing.
 */
package com.norlaren.android.advisor.watchers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.service.EngineService;

public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        if (AdvisorApplication.isFlavorLimited()){
            return;
        }

        // Starts the engine service if needed, then drops the broadcast when no instance or no SMS
        // watcher is available.
        EngineService.tryCreate(context.getApplicationContext());
		EngineService engineService = EngineService.getInstance();
		if (engineService == null) {
			return;
		}
		SMSWatcher smsWatcher = engineService.getSmsWatcher();
		if (smsWatcher == null) {
			return;
		}

        smsWatcher.postEvent(true);
	}
}
