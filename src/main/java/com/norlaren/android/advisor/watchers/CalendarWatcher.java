/*
 * Watches the device calendar and raises a notification event once an event's start time has
 * passed. updateNextTime queries the instances in a ten-minute window from now into eventList,
 * merging starts that lie within five seconds of each other. update is called repeatedly: it fires
 * each unnotified entry whose start has passed, then queries again once the window has run out. A
 * receiver registered in the constructor also queries again on calendar provider changes and
 * reminders. updateSettings loads the enable flag, delay, count and volume, and destroy
 * unregisters the receiver.
 */
package com.norlaren.android.advisor.watchers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.INotificationEventHandler;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("ALL")
public class CalendarWatcher extends Watcher implements INotificationEventHandler
{
	private static final String TAG = "CalendarWatcher";
    /**
     * In milliseconds. Two starts whose difference is strictly less than this become one entry;
     * 4999 ms apart are merged, 5000 ms apart are not.
     */
    private static final int GROUPING_DELTA = 5000;

	private List<CalendarEvent> eventList = new ArrayList<>();
	/**
	 * End of the current query window. It starts at 0, so the first update always queries.
	 */
	private long nextUpdateTime;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected int notificationDelay;
	protected float soundVolume;
	protected int notificationsCount;
	protected boolean enabled = true;
	private ChangesReceiver receiver = new ChangesReceiver();
	
	/**
	 * The cursor is read by column index, so this order is required: 0 is the event id, 1 the
	 * begin time and 2 the all-day flag.
	 */
	private static final String[] COLS = new String[] {
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.ALL_DAY };
 
	public CalendarWatcher(Context context, StateHandler stateHandler) {
		super(stateHandler, context);
		IntentFilter intFilt = new IntentFilter();
		intFilt.addAction(Intent.ACTION_PROVIDER_CHANGED);
		intFilt.addAction(CalendarContract.ACTION_EVENT_REMINDER);
		intFilt.addDataScheme(ContentResolver.SCHEME_CONTENT);
		// The scheme and authority limit the filter to content broadcasts from the calendar
		// provider.
		intFilt.addDataAuthority(CalendarContract.AUTHORITY, null);
		context.registerReceiver(receiver, intFilt);
	}

	@Override
	public void update(Context context) {
        long now = System.currentTimeMillis();
        // When disabled or trial-blocked, no event fires, but the window refresh below still runs.
        // EngineService.getInstance() must not be null here.
        if (enabled && !EngineService.getInstance().isTrialBlocked()) {
            for (int i = 0; i < eventList.size(); i++) {
                CalendarEvent event = eventList.get(i);
                // Strictly past starts only. The notified flag stops an entry from firing again
                // until the list is rebuilt.
                if (!event.notified && event.timeStart < now) {
                    event.notified = true;
                    Log.d(TAG, "Event fired: "+ dateFormat.format(new Date(event.timeStart)));
                    // The event carries the calendar id, or -1 for a merged group, so onClick can
                    // open the right screen.
                    stateHandler.onEvent(NotificationEventPool.getInstance()
                            .acquire()
                            .update(StateSwitchTrigger.Calendar, notificationDelay, notificationsCount)
                            .setId(event.id)
                            .setHandler(this)
                            .setSoundVolume(soundVolume), 0);
                }
            }
        }

        if (now < nextUpdateTime) {
            return;
        }

        updateNextTime(context, now);
	}

    /**
     * Today at 09:00:00.000 local time. All-day events are announced at that moment instead of at
     * midnight.
     */
    private static long getAlldayTime() {
        Calendar retval = Calendar.getInstance();
        retval.set(Calendar.HOUR_OF_DAY, 9);
        retval.set(Calendar.MINUTE, 0);
        retval.set(Calendar.SECOND, 0);
        retval.set(Calendar.MILLISECOND, 0);
        return retval.getTimeInMillis();
    }

	/**
	 * Without READ_CALENDAR it returns before clearing, so the old list and nextUpdateTime stay as
	 * they are, and update calls this again on every pass once the window has passed.
	 */
	public void updateNextTime(Context context, long now) {
        if (!checkPermission(Manifest.permission.READ_CALENDAR)) {
            return;
        }

		eventList.clear();

        long alldayTime = getAlldayTime();
		// A ten-minute window. For example, now 08:55 gives end 09:05, so the 09:00 all-day time
		// falls inside it and allDay is true.
		long end = now + 10 * 60 * 1000;
        nextUpdateTime = end;
        // True only when today's 09:00 lies strictly between now and the end of the window. At
        // exactly 09:00 it is false, and all-day events are skipped.
        boolean allDay = alldayTime > now && alldayTime < nextUpdateTime;

		Log.d(TAG, "Updating calendar: " + dateFormat.format(new Date(now)) +
                " to " + dateFormat.format(new Date(end)));
		// Appending begin and end in milliseconds to the Instances URI asks the provider for the
		// instances in that range.
		String dateRange = CalendarContract.Instances.CONTENT_URI
                + "/" + now + "/" + end;
		Uri uri = Uri.parse(dateRange);
		Cursor cur = context.getContentResolver()
                .query(uri, COLS, null, null, "begin DESC");
		// By this point nextUpdateTime has already moved forward and the list is empty, so a null
		// cursor means no events until the next window or receiver call.
		if (cur == null) {
			return;
		}
		
		if (!cur.moveToFirst()) {
			cur.close();
			return;
		}

		eventList.clear(); // clear counted events

		do {
            boolean all = cur.getInt(2) == 1;
			// Timed instances count only if they begin strictly after now. Ones already under way
			// are dropped, which also keeps passed events from being re-added and fired again.
			if (cur.getLong(1) > now && !all) putEvent(cur);
            // All-day instances all use the same 09:00 time, so two or more of them merge into one
            // entry with id -1.
            if (allDay && all) putEvent(alldayTime, cur.getInt(0));
		} while (cur.moveToNext());

		cur.close();

	}

    /**
     * True only if every permission given is granted, and true for an empty list. It uses the
     * context field inherited from Watcher.
     */
    private boolean checkPermission(@NonNull String... permissions) {
        boolean res = true;
        for (String permission : permissions) {
            res = res && ContextCompat
                    .checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return res;
    }

    /**
     * If an existing entry starts within the grouping delta, that entry's id is set to -1 and
     * nothing is added. For example, 10:00:00 and 10:00:03 differ by -3000 ms, so they merge. Only
     * the first matching entry is marked.
     */
    private void putEvent(long timeStart, int id) {
        for (int i = 0; i < eventList.size(); i++) {
            long diff = eventList.get(i).timeStart - timeStart;
            if (diff > -GROUPING_DELTA && diff < GROUPING_DELTA) {
                eventList.get(i).id = -1;
                return;
            }
        }
        eventList.add(new CalendarEvent(timeStart, id));
    }

    /**
     * Same grouping as above, but it takes the start time from the cursor and builds the entry
     * from the cursor row.
     */
    private void putEvent(Cursor cur) {
        long timeStart = cur.getLong(1);
        for (int i = 0; i < eventList.size(); i++) {
            long diff = eventList.get(i).timeStart - timeStart;
            if (diff > -GROUPING_DELTA && diff < GROUPING_DELTA) {
                eventList.get(i).id = -1;
                return;
            }
        }
        eventList.add(new CalendarEvent(cur));
    }

    class ChangesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Moving now back one second lets instances that began within the last second still
			// pass the begin > now filter.
			updateNextTime(context, System.currentTimeMillis()-1000);
		}
	}
	
	private class CalendarEvent {
		private int id;
		private long timeStart;
		private boolean notified;
		private static final String TAG = "CalendarEvent"; 
		
		private CalendarEvent(Cursor cur) {
			// The event id is read as a long and narrowed to int.
			id = (int) cur.getLong(0);
			timeStart = cur.getLong(1);
			Log.d(TAG, dateFormat.format(new Date(timeStart)));
		}

        public CalendarEvent(long timeStart, int id) {
            this.id = id;
            this.timeStart = timeStart;
            Log.d(TAG, dateFormat.format(new Date(timeStart)) + " (allday)");
        }

        
	}
	
	@Override
	protected int getSharedPrefKeyPrefix() {
		return R.string.pref_calendar_prefix;
	}

	@Override
	public void updateSettings(SharedPreferences settings, String key) {
		// A null key reloads every setting, and a named key reloads only the one it matches.
		if (key == null || getEnabledPref().equals(key))
			enabled = settings.getBoolean(getEnabledPref(), false);
		if (key == null || getNotificationDelayPref().equals(key))
			notificationDelay = (int)(1000L*Integer.parseInt(settings.getString(getNotificationDelayPref(), "5")));
		if (key == null || getNotificationCountPref().equals(key))
			notificationsCount = settings.getInt(getNotificationCountPref(), 1);
		if (key == null || getSoundVolumePref().equals(key))
			soundVolume =  settings.getFloat(getSoundVolumePref(), 1.0f);
	}
	
	@Override
	public void destroy(Context context) {
		context.unregisterReceiver(receiver);
	}

    @Override
    public void saveEventState(int count) {
        // do nothing
    }

    @Override
	public boolean isSound() {
        // A volume of exactly 0 counts as silent.
        return soundVolume > 0.0f;
    }

    public void onTimeChanged(Context context, long now) {
        updateNextTime(context, now);
    }

    @Override
    public void onClick(Context context, NotificationEvent event) {
        // A null event or a merged group with id -1 opens the calendar at the current time. Any
        // other id opens that event.
        if(event == null || event.getId() == -1){
            // no id - start calendar
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, System.currentTimeMillis());
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(builder.build())
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }else{
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getId());
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(uri)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public boolean check(Context context, NotificationEvent currentEvent) {
        return true;
    }
}
