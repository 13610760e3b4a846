package com.norlaren.android.advisor.watchers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlaren.android.advisor.service.EngineService;

/**
 * Tells the engine when the screen goes on or off.
 */
public class ScreenStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EngineService engineService = EngineService.getInstance();
        if (engineService == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            engineService.onScreenStateChanged(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            engineService.onScreenStateChanged(false);
        }
    }
}
