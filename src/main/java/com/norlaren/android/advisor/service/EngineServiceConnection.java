/*
 * Logs when a bound service connects, and on disconnect unbinds itself through the stored context,
 * which must be the context the bind was made on.
 */
package com.norlaren.android.advisor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norlaren.android.advisor.utils.Log;

public class EngineServiceConnection implements ServiceConnection {
	private static final String TAG = "EngineServiceConnection";
	private Context applicationContext;

	public EngineServiceConnection(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "Service bound.");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Unbinding here drops the binding once the service goes away, so it is not brought back
		// when the service restarts.
		applicationContext.unbindService(this);
		Log.d(TAG, "Service bound.");
	}
}
