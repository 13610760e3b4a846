/*
 * Handles its broadcasts by making sure the engine service exists and then looking up its
 * Tamagochi watcher. It stops quietly if either is missing.
 */
package com.norlaren.android.advisor.watchers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlaren.android.advisor.service.EngineService;

public class ChargingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// tryCreate runs before getInstance so that the instance can exist even if the service was
		// not running.
		EngineService.tryCreate(context.getApplicationContext());
		EngineService engineService = EngineService.getInstance();
		if (engineService == null) {
			return;
		}
		TamagochiWatcher watcher = engineService.getTamagochiWatcher();
		if (watcher == null) {
            return;
		}
	}
}
