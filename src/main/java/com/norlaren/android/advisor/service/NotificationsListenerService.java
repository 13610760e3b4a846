/*
 * Turns accessibility events into calls on per-app message watchers. Each event first makes sure
 * the engine exists, then maps the event's package to a known messaging app and gets that app's
 * watcher from the engine; events from other packages are dropped. Every Gmail event counts as a
 * new notification. For other apps, a window change marks messages read when the app is on top,
 * and a notification change asks the watcher to look for new messages.
 */
package com.norlaren.android.advisor.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.norlaren.android.advisor.utils.ActivityHelper;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.MessagingApp;
import com.norlaren.android.advisor.watchers.MessagesWatcher;

public class NotificationsListenerService extends AccessibilityService {

	private static final String TAG = NotificationsListenerService.class.getSimpleName();

	@Override public void onAccessibilityEvent(AccessibilityEvent event) {
    // tryCreate runs on every event so the engine can start lazily; if getInstance still returns
    // null, the event is dropped.
    EngineService.tryCreate(getApplicationContext());
    EngineService engineService = EngineService.getInstance();
    if (engineService == null) return;

    CharSequence packageCs = event.getPackageName();
    MessagingApp messagingApp = MessagingApp.fromPackage(packageCs);

    if (messagingApp == null) return;

    MessagesWatcher messagesWatcher = engineService.getMessagesWatcher(messagingApp);
    if (messagingApp == MessagingApp.Gmail) {
      dispatchNotificationStateChangedEvent(messagesWatcher);
      return;
    }

    switch (event.getEventType()) {
      case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
        dispatchWindowsChangedEvent(messagesWatcher, packageCs);
        break;
      case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
        dispatchNotificationStateChangedEvent(messagesWatcher);
        break;
    }
  }

  private void dispatchWindowsChangedEvent(MessagesWatcher messagesWatcher, CharSequence packageCs) {
    // Messaging app is in the foreground, so its messages count as read
    if (ActivityHelper.isAppOnTop(this, packageCs))
      messagesWatcher.markMessagesAsRead();
  }

  private void dispatchNotificationStateChangedEvent(MessagesWatcher messagesWatcher) {
    // Let the watcher check for new messages on a new notification
    messagesWatcher.postEvent(false);
  }

  @Override protected void onServiceConnected() {
		super.onServiceConnected();

		Log.d(TAG, ">> onServiceConnected()");
	}

	@Override public void onInterrupt() {
		Log.d(TAG, ">> onInterrupt()");
	}
}
