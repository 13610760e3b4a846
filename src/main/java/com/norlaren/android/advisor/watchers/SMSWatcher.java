package com.norlaren.android.advisor.watchers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchTrigger;

/**
 * Announces incoming SMS while unread messages are in the inbox.
 */
public class SMSWatcher extends SimpleWatcher {

    public SMSWatcher(Context context, StateHandler stateHandler) {
        super(stateHandler, context);
    }

    @Override
    protected StateSwitchTrigger getStateSwitchTrigger() {
        return StateSwitchTrigger.Message;
    }

    @Override
    protected int getSharedPrefKeyPrefix() {
        return R.string.pref_sms_prefix;
    }

    @Override
    protected String getEventSavingPrefName() {
        return "pref_sms_eventsRemains";
    }

    @Override
    public boolean check(Context context, NotificationEvent currentEvent) {
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Cursor cur = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms._ID}, Telephony.Sms.READ + " = 0", null, null);
        if (cur == null) {
            return false;
        }
        int count = cur.getCount();
        cur.close();
        return count > 0;
    }

    @Override
    public void onClick(Context context, NotificationEvent event) {
        // Opens the messages app.
        context.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void destroy(Context context) {
    }
}
