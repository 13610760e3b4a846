package com.norlaren.android.advisor.alarms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide holder of the alarm list, persisted in the default SharedPreferences.
 */
public class AlarmManager implements Iterable<Alarm>{
	
	public static interface AlarmListChangeListener{
		public void onAlarmsChanged();
	}
	
	private static final String IDS_PREFIX = "ids_";
	private static final String ALARM_PREFIX = "alarm_";
	private static int lastId = 0;

	public static int getLastId() {
		// Returns the current value, then increments it. The counter starts at 0 in every process
		// and load moves it past the stored ids.
		return lastId++;
	}

	private static AlarmManager instance = null;
	
	/**
	 * Returns null until initInstance or getInstance(Context) has run.
	 */
	public static AlarmManager getInstance() {
		return instance;
	}
	
	public static AlarmManager getInstance(Context context) {
		if(instance == null)
			instance = new AlarmManager(context);
		return instance;
	}
	
	public static void initInstance(Context context) {
		if(instance == null)
			instance = new AlarmManager(context);
	}
	
	private List<Alarm> alarmList = new ArrayList<Alarm>();
	private Context context;
	private Alarm nextAlarm;
	private long nextAlarmTimeMillis;
	private List<AlarmListChangeListener> changeListeners = new ArrayList<AlarmListChangeListener>();

	private AlarmManager(Context context) {
		this.context = context;
		load(PreferenceManager.getDefaultSharedPreferences(context));
	}


	private void load(SharedPreferences prefs) {
		// "ids_" holds comma-separated alarm ids, and each alarm is stored under "alarm_" plus its
		// id. For example, "0,3" means keys alarm_0 and alarm_3.
		String ids = prefs.getString(IDS_PREFIX, "");
		if(ids.equals(""))
			return;
		for(String id : ids.split(",")) {
			int alarmId = Integer.parseInt(id);
			// New alarms are numbered past every stored one.
			lastId = Math.max(lastId, alarmId + 1);
			alarmList.add(new Alarm(alarmId, prefs.getString(ALARM_PREFIX + id, "")));
		}
		// Saves the list back and computes the next alarm. No listeners can be registered yet at
		// this point.
		onAlarmListChanged();
	}
	
	public void save(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder idsBuilder = new StringBuilder();
		boolean first = true;
		for (Alarm alarm : alarmList) {
			if(!first)
				idsBuilder.append(",");
			idsBuilder.append(alarm.getId());
			first = false;
			editor.putString(ALARM_PREFIX + alarm.getId(), alarm.storeToString());
		}
		editor.putString(IDS_PREFIX , idsBuilder.toString());
		// apply() writes asynchronously.
		editor.apply();
	}
	
	/**
	 * Check if it is time to run an next alarm. Also, if alarm is ready, add
	 * notification event to state handler.
	 * 
	 * @param currentTime
	 *            current time checked by handler.
	 * @param stateHandler
	 */
	public void update(long currentTime, StateHandler stateHandler) {
		// Zero means nothing is scheduled. The alarm fires only once the current time is strictly
		// past the scheduled instant.
		if (nextAlarmTimeMillis == 0 || currentTime <= nextAlarmTimeMillis
				|| EngineService.getInstance().isTrialBlocked())
			return;

		stateHandler.onEvent(NotificationEventPool.getInstance()
				.acquire()
				.update(StateSwitchTrigger.Alarm,
						nextAlarm.getNotificationDelay() * 1000,
						nextAlarm.getNotificationsCount())
				.setSoundVolume(nextAlarm.getVolume())
				.setVibrate(nextAlarm.isVibrate())
				.setRepeatTrigger(StateSwitchTrigger.Notification)
				.setTapShouldRethrow().setSoundAlways(), 0);
		// updateNextAlarm is called within the fired minute. Its "time <= currentTime" test
		// therefore skips the alarm that just fired today.
		nextAlarm = null;
		nextAlarmTimeMillis = 0;
		updateNextAlarm();
	}

	@Override
	public Iterator<Alarm> iterator() {
		return alarmList.iterator();
	}

	public Alarm getAlarm(int id) {
		for (int i = 0; i < alarmList.size(); i++) {
			if (alarmList.get(i).getId() == id)
				return alarmList.get(i);
		}
		return null;
	}

	/**
	 * Neither saves nor notifies listeners. The alarm is persisted on the next onAlarmListChanged
	 * call.
	 */
	public Alarm createAlarm() {
		Alarm alarm = new Alarm();
		alarmList.add(alarm);
		return alarm;
	}

	public void removeAlarm(int id) {
		Alarm alarm = getAlarm(id);
		if (alarm == null)
			return;
		alarmList.remove(alarm);
		onAlarmListChanged();
	}

	/**
	 * Order: listeners first, then save, then reschedule.
	 */
	public void onAlarmListChanged() {
		for (AlarmListChangeListener changeListener : changeListeners) {
			changeListener.onAlarmsChanged();
		}
		save(PreferenceManager.getDefaultSharedPreferences(context));
		updateNextAlarm();
	}

	public void updateNextAlarm() {

		Calendar calendar = Calendar.getInstance();
		long currentTimeMillis = calendar.getTimeInMillis();

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int day = DaysOfWeek.convertDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
		// Minutes since midnight, for example 450 at 07:30, on the wall clock also on a day when
		// daylight saving time starts or ends.
		int currentTime = (int) ((currentTimeMillis + calendar.getTimeZone().getOffset(currentTimeMillis)
				- calendar.getTimeInMillis() - calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / 60000);

		nextAlarm = null;

		nextAlarmTimeMillis = 0;

		// search day by day until an enabled repeating alarm matches
		while (true) {
			// Stays false when no alarm is both enabled and repeating. The loop then stops instead
			// of searching day after day. Alarms without a repeat are never scheduled here.
			boolean found = false;
			for (int i = 0; i < alarmList.size(); i++) {
				Alarm alarm = alarmList.get(i);
				if (!alarm.isEnabled())
					continue;
				if (!alarm.getRepeat().isRepeatSet())
					continue;
				found = true;
				// On the first day, alarms at or before the current minute are skipped. At 07:30,
				// an alarm at 450 is skipped and one at 451 is taken; at minute 0, one at 0 is
				// skipped too.
				if (!alarm.getRepeat().isSet(day) || alarm.getTime() <= currentTime)
					continue;

				// The earliest time wins. On a tie, the alarm earlier in the list is kept.
				if (nextAlarm == null
						|| nextAlarm.getTime() > alarm.getTime()) {
					nextAlarm = alarm;
				}
			}
			if (!found)
				return;

			if (nextAlarm != null) {
				// Seconds and milliseconds were already zeroed above.
				calendar.set(Calendar.HOUR_OF_DAY, nextAlarm.getTime() / 60);
				calendar.set(Calendar.MINUTE, nextAlarm.getTime() % 60);
				nextAlarmTimeMillis = calendar.getTimeInMillis();
				Log.d("AlarmManager", "Found alarm: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(nextAlarmTimeMillis)));
				return;
			}
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			day = DaysOfWeek.convertDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
			// From the next day on, every time of day counts.
			currentTime = -1;
		}
	}

	public void addListener(AlarmListChangeListener listener){
		changeListeners.add(listener);
	}
	
	public void removeListener(AlarmListChangeListener listener){
		changeListeners.remove(listener);
	}


	public void onTimeChanged() {
		// Recomputes against the new clock.
		updateNextAlarm();
	}
	
}
