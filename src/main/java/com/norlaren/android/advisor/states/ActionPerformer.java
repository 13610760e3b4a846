/*
 * Receives device actions paired with notification events, plus an eating callback.
 */
package com.norlaren.android.advisor.states;

public interface ActionPerformer {
	void onEating();
	void performAction(DeviceAction action, NotificationEvent event);
}
