package com.norlaren.android.advisor.alarms;

import android.content.Context;

import java.util.Calendar;

/**
 * Class, that is responsible for all states of alarm. Fields are private and
 * accessed through getters and setters.
 * 
 */
public class Alarm {

	/** time in minutes since midnight */
	private int time;
	/** <code>true</code> if alarm is active */
	private boolean enabled = false;
	/**
	 * Assigned from AlarmManager.getLastId() for new alarms or taken from storage; AlarmManager
	 * uses it for lookup and as the storage key suffix.
	 */
	private int id;

	/** alarm's complex repeat period */
	private DaysOfWeek repeat = new DaysOfWeek(0x7F);
	/** <code>true</code> if alarm should vibrate/rumble */
	private boolean vibrate = true;
	private float volume = 1f;
	private int notificationsCount = 1;
	/**
	 * In seconds; AlarmManager multiplies it by 1000 when it raises the notification.
	 */
	private int notificationDelay = 30;

	public Alarm() {
		id = AlarmManager.getLastId();
		repeat = new DaysOfWeek(0x7F);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		// Minutes since local midnight, truncated. For example, 14:35:20 gives 875. Milliseconds
		// are not cleared, but the division drops them.
		time = (int) ((System.currentTimeMillis() - calendar.getTimeInMillis()) / 60000);
	}

	/**
	 * Restores an alarm from the space separated string produced by
	 * {@link #storeToString()}. An empty string leaves the defaults.
	 * 
	 * @param id
	 *            alarm id
	 * @param store
	 *            stored representation of the alarm
	 */
	public Alarm(int id, String store) {
		this.id = id;
		if (store.equals(""))
			return;
		// Expects the seven fields in the order storeToString writes them. Fewer fields throw
		// ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
		String[] split = store.split(" ");
		time = Integer.parseInt(split[0]);
		enabled = split[1].equals("1");
		repeat = new DaysOfWeek(Integer.parseInt(split[2]));
		vibrate = split[3].equals("1");
		volume = Float.parseFloat(split[4]);
		notificationsCount = Integer.parseInt(split[5]);
		notificationDelay = Integer.parseInt(split[6]);
	}

	/**
	 * @return <code>true</code> if alarm is currently active
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Activates/deactivates this alarm.
	 * 
	 * @param enabled
	 *            when <code>true</code> alarm is activated.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return String representation of alarm time as hour and minutes without
	 *         any other label.
	 */
	public String getTitle() {
		// The hour is not padded, so 545 minutes gives "9:05".
		return String.format("%01d:%02d", time / 60, time % 60);
	}

	/**
	 * Currently, comment is string representing complex repeat period as in
	 * DaysOfWeek object.
	 * 
	 * @param context
	 * @return repeat period description
	 * @see DaysOfWeek#toString(Context, boolean)
	 */
	public String getComment(Context context) {
		return repeat.toString(context, false);
	}

	public int getTime() {
		return time;
	}

	public DaysOfWeek getRepeat() {
		return repeat;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public float getVolume() {
		return volume;
	}

	
	public void setVolume(float volume) {
		this.volume = volume;
	}

	public int getNotificationsCount() {
		return notificationsCount;
	}

	public void setNotificationsCount(int notificationsCount) {
		this.notificationsCount = notificationsCount;
	}

	public int getNotificationDelay() {
		return notificationDelay;
	}

	public void setNotificationDelay(int notificationDelay) {
		this.notificationDelay = notificationDelay;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setRepeat(DaysOfWeek repeat) {
		this.repeat = repeat;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	/**
	 * The field order must match the one the string constructor reads. Volume is written in Float
	 * form, such as "1.0".
	 */
	public String storeToString() {
		return String.valueOf(time) + ' ' + (enabled ? '1' : '0') + ' '
				+ repeat.getCoded() + ' ' + (vibrate ? '1' : '0') + ' '
				+ volume + ' ' + notificationsCount + ' ' + notificationDelay;
	}
	public int getId() {
		return id;
	}

}
