/*
 * Runs a long-lived Android service that drives an on-screen character. It builds a Core state
 * machine and a set of watchers (calendar, SMS, calls, messaging apps, tamagochi) and feeds them
 * timed update steps. It also routes touches, sounds, settings changes and system broadcasts into
 * them. Steps come from one of two sources: in active mode a Handler posts the tick runnable every
 * updateTimeout ms, and in passive mode an AlarmManager broadcast arrives about every 2 s. Screen
 * on/off switches between the two modes. onCreate must succeed in opening the character package
 * before init runs, and onDestroy tears down only what init built.
 */
package com.norlaren.android.advisor.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.annimon.stream.Stream;
import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.AdvisorView;
import com.norlaren.android.advisor.OverlaySystem;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.animations.AnimationBase;
import com.norlaren.android.advisor.animations.BitmapLoader;
import com.norlaren.android.advisor.animations.Positionable;
import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.states.Core;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchCondition;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.upgrade.BlockManager;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.utils.ActivityHelper;
import com.norlaren.android.advisor.utils.LocaleHelper;
import com.norlaren.android.advisor.utils.LocaleSupport;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.MessagingApp;
import com.norlaren.android.advisor.utils.PriorityComparer;
import com.norlaren.android.advisor.utils.QuietTimeManager;
import com.norlaren.android.advisor.utils.RateItManager;
import com.norlaren.android.advisor.watchers.CalendarWatcher;
import com.norlaren.android.advisor.watchers.CallReceiver;
import com.norlaren.android.advisor.watchers.CallWatcher;
import com.norlaren.android.advisor.watchers.MessagesWatcher;
import com.norlaren.android.advisor.watchers.SMSReceiver;
import com.norlaren.android.advisor.watchers.SMSWatcher;
import com.norlaren.android.advisor.watchers.ScreenStateChangeReceiver;
import com.norlaren.android.advisor.watchers.TamagochiWatcher;
import com.norlaren.android.advisor.watchers.Watcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Other classes reach the running service through the static getInstance rather than the binder.
 * It also listens to default shared preferences so that each changed key is pushed into its
 * components.
 */
public class EngineService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "EngineService";

    /**
     * Set by tryCreate before the service is started and cleared in onDestroy, so while it is true
     * further tryCreate calls return false without starting or binding again.
     */
    private static boolean isBound = false;
    /**
     * Built lazily by getBlockManager and kept in a static field, so it outlives a single service
     * instance.
     */
    private static BlockManager blockManager;
    /**
     * Assigned in onCreate and nulled in onDestroy; callers of getInstance must handle null while
     * no service exists.
     */
    private static EngineService instance;
    /**
     * Id of the notification channel that the foreground notification is posted to on Android O
     * and later.
     */
    public static final String channel_id = "dog_advisor_01";
    private Handler handler;
    /**
     * Posted to handler only in active mode; tick schedules its own next run through
     * scheduleNextUpdate.
     */
    private Runnable runnable = () -> tick();

    private WindowManager windowManager;
    private AdvisorView view;
    private OverlaySystem overlaySystem;
    private Core core;
    private CallReceiver callReceiver;
    private SMSReceiver smsReceiver;
    private ScreenStateChangeReceiver screenStateChangeReceiver;
    private AudioManager audioManager;
    private AlarmManager androidAlarmManager;
    /**
     * Wall-clock time in ms of the last step. Each step's dt is computed from it, and
     * updateTouches compares it against tapTime to release a deferred single tap.
     */
    private long lastUpdateTime;
    /**
     * Broadcast for ALARM_ACTION with request code 0. It drives passive ticks and is cancelled
     * when switching to active mode.
     */
    private PendingIntent alarmPendingIntent;
    /**
     * Both start at 0 and are only written by refreshDisplaySize.
     */
    private int lastWidth, lastHeight;
    private Paint paint;

    public CallWatcher getCallWatcher() {
        return callWatcher;
    }

    public SMSWatcher getSmsWatcher() {
        return smsWatcher;
    }

    public RateItManager getRateItManager() {
        return rateItManager;
    }

    private ScheduledAlarmReceiver scheduledAlarmReceiver;
    private TimeChangedReceiver timeChangedReceiver;
    private CalendarWatcher calendarWatcher;
    private SMSWatcher smsWatcher;
    private CallWatcher callWatcher;

    /**
     * One watcher per MessagingApp value, indexed by the enum ordinal; null until init runs.
     */
    private MessagesWatcher[] messagesWatchers;
    private BatteryBroadcastReceiver batteryBroadcastReceiver;
    private AlarmBroadcastReceiver alarmBroadcastReceiver;
    private PendingIntent weatherPendingIntent;
    private PendingIntent gamePendingIntent;
    private RateItManager rateItManager;
    private Tracker tracker;
    /**
     * Fallback returned by getLastUpgradeManagerState when upgradeManager is null; it stays 0 if
     * init never got a manager.
     */
    private int lastUpgradeState;
    private TamagochiWatcher tamagochiWatcher;
    /**
     * Replaced with a fresh instance in init, and that instance is then shared with every Core
     * built afterwards.
     */
    private PriorityComparer priorityComparer = new PriorityComparer();
    private UpgradeManager upgradeManager;
    /**
     * Guards init against running twice and tells onDestroy whether there is anything to release.
     */
    private boolean isInitialized;
    private boolean isCreated;

    public Core getCore() {
        return core;
    }

    public static EngineService getInstance() {
        return instance;
    }

    /**
     * Mirror of PREF_ENABLED; while false, isBlocking reports true regardless of the watchers.
     */
    private boolean enabled;

    public TamagochiWatcher getTamagochiWatcher() {
        return tamagochiWatcher;
    }

    public StateHandler getStateHandler() {
        return core;
    }

    /**
     * Returns false if a start is already under way. Otherwise it marks the service bound, starts
     * it (as a foreground service on O and later), then binds with BIND_AUTO_CREATE so the service
     * is created even if the start is delayed.
     */
    public static boolean tryCreate(Context baseContext) {
        if (isBound) return false;
        final ServiceConnection serviceConnection = new EngineServiceConnection(baseContext);
        isBound = true;

        final Intent intent = new Intent(baseContext, EngineService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityManager manager = (ActivityManager) baseContext.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = manager.getRunningAppProcesses();
            // When the first listed process is in the foreground or above, a second start is
            // posted 200 ms later, in addition to the immediate one below.
            if (runningAppProcessInfo != null && runningAppProcessInfo.get(0).importance
                    <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                new Handler().postDelayed(() -> baseContext.startForegroundService(intent), 200);
            }
            baseContext.startForegroundService(intent);
        } else {
            baseContext.startService(intent);
        }
        baseContext.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        return true;
    }

    /**
     * Forwards wall-clock and time-zone changes to onTimeChanged, which shifts alarms, calendar
     * and core timing.
     */
    private class TimeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                onTimeChanged();
            }
        }
    }

    /**
     * Only valid after init has filled the array.
     */
    public MessagesWatcher getMessagesWatcher(MessagingApp messagingApp) {
        return messagesWatchers[messagingApp.ordinal()];
    }

    /**
     * Carries no methods, so binding only keeps the service alive; clients interact through
     * getInstance.
     */
    private class EngineBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EngineBinder();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart");
        // The system recreates the service after killing it and passes a null intent.
        return START_STICKY;
    }

    /**
     * isLimited is read before the isCreated guard so the flavor flag is set even on a repeated
     * call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isLimited = AdvisorApplication.isFlavorLimited();
        if (isCreated) {
            Log.d(TAG, "Service onCreate: Ignored: already created.");
            return;
        }
        instance = this;
        // On O and later, a service started with startForegroundService has to call
        // startForeground promptly, so the channel and notification are created here before
        // anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channel_id,
                    "\u0414\u043e\u0433 - \u043f\u043e\u043c\u043e\u0449\u043d\u0438\u043a \u0437\u0430\u043f\u0443\u0449\u0435\u043d",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channel.getId())
                    .setSmallIcon(R.drawable.launcher_white)
                    .setContentTitle("\u0414\u043e\u0433 - \u043f\u043e\u043c\u043e\u0449\u0438\u043a")
                    .build();
            startForeground(1, notification);
        }
        isCreated = true;

        Log.d(TAG, "Service onCreate");
        handler = new Handler();

        // If the character package cannot be opened, the service stays created but uninitialized;
        // init is public and can be called once the package is available.
        if (CharacterManager.getInstance(getApplicationContext()).openPackage()) {
            init();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        instance = null;
        // Everything after this was created in init, so nothing of it is released when init
        // never ran; the service still lets a new tryCreate start it again.
        if (!isInitialized) {
            isBound = false;
            super.onDestroy();
            return;
        }
        // Trial state is saved before core and watchers are destroyed.
        upgradeManager.saveTrial();
        core.destroy();
        final Context baseContext = getApplicationContext();
        // SMS and call watchers only exist outside the limited flavor, so they are destroyed under
        // the same condition that created them in init.
        if (!isLimited) {
            smsWatcher.destroy(baseContext);
            callWatcher.destroy(baseContext);
        }
        destroyMessagingWatchers(baseContext);
        calendarWatcher.destroy(baseContext);

        PreferenceManager.getDefaultSharedPreferences(baseContext)
                .unregisterOnSharedPreferenceChangeListener(this);
        // Stops any pending active tick so it cannot run against destroyed components.
        handler.removeCallbacks(runnable);
        BitmapLoader.cleanup();
        orientationEventListener.disable();

        // All five receivers registered unconditionally in init are unregistered here; the SMS and
        // call receivers follow the same flavor check as their registration.
        baseContext.unregisterReceiver(scheduledAlarmReceiver);
        baseContext.unregisterReceiver(timeChangedReceiver);
        baseContext.unregisterReceiver(screenStateChangeReceiver);
        baseContext.unregisterReceiver(batteryBroadcastReceiver);
        baseContext.unregisterReceiver(alarmBroadcastReceiver);

        if (!isLimited) {
            baseContext.unregisterReceiver(smsReceiver);
            baseContext.unregisterReceiver(callReceiver);
        }

        isBound = false;
        super.onDestroy();
    }

    private void destroyMessagingWatchers(Context baseContext) {
        for (MessagesWatcher messagesWatcher : messagesWatchers) {
            messagesWatcher.destroy(baseContext);
        }
    }

    /**
     * Arms the weather alarm and the game alarm when each setting is on. It runs at init and after
     * every preference change, and re-arming with the same request code and action replaces the
     * earlier alarm.
     */
    void updateTimers(SharedPreferences sp) {

        // The weather alarm is skipped while the upgrade manager reports the app as blocked.
        if (sp.getBoolean(getString(R.string.weather), false) && !UpgradeManager.getInstance(getApplicationContext(), (AdvisorApplication) getApplication()).isBlocked()) {
            Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
            intent.setAction(AlarmBroadcastReceiverKt.ACTION_ALARM_WEATHER);
            weatherPendingIntent = PendingIntent.getBroadcast(this, AlarmBroadcastReceiverKt.CODE_ALARM_WEATHER, intent, 0);

            Calendar calendar = Calendar.getInstance();
            // The stored value is minutes after midnight: 450 gives 450/60 = 7 hours and 450%60 =
            // 30 minutes, i.e. 07:30:00 today.
            int time = sp.getInt(getString(R.string.pref_chooseWeatherTime), 0);
            int hours = time / 60;
            int minutes = time % 60;

            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            // If 07:30 has already passed today, the alarm moves to the same time tomorrow, so it
            // never fires immediately for a past time.
            if (calendar.getTimeInMillis() < System.currentTimeMillis())
                calendar.add(Calendar.DAY_OF_YEAR, 1);

            androidAlarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            androidAlarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), weatherPendingIntent);
        }

        if (sp.getBoolean(getString(R.string.game), false)) {
            Intent intent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
            intent.setAction(AlarmBroadcastReceiverKt.ACTION_ALARM_GAME);
            gamePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), AlarmBroadcastReceiverKt.CODE_ALARM_GAME, intent, 0);

            // The delay is stored as a string of minutes; the default "180" gives 180 * 60000 =
            // 10,800,000 ms. ELAPSED_REALTIME does not wake the device, and each re-arm restarts
            // the delay from now.
            int time = Integer.valueOf(sp.getString(getString(R.string.pref_chooseDelay), "180"));
            time *= 60000;
            androidAlarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            androidAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + time, gamePendingIntent);
        }
    }

    /**
     * Builds every component in dependency order. Core comes first because all watchers take it.
     * overlaySystem must exist before the first tick. Watchers, quietTimeManager and
     * messagesWatchers are created before updateSettings runs, because updateSettings pushes
     * settings into all of them. rateItManager is created before the first tick, whose update step
     * uses it.
     */
    public void init() {
        if (isInitialized) return;
        Log.d(TAG, "Engine initialization...");
        isInitialized = true;
        final Context baseContext = getApplicationContext();
        tracker = ((AdvisorApplication)getApplication()).getTracker();
        tamagochiWatcher = new TamagochiWatcher(this);
        priorityComparer = new PriorityComparer();
        upgradeManager = UpgradeManager.getInstance(baseContext, (AdvisorApplication) getApplication());
        // Without a manager, lastBlockState keeps its initial true and lastUpgradeState stays 0.
        if (upgradeManager != null) {
            lastBlockState  = upgradeManager.isBlocked();
            lastUpgradeState = upgradeManager.getCurrentState();
        }
        core = new Core(baseContext);
        core.setEngineService(this);
        core.setPriorityComparer(priorityComparer);
        core.setActionPerformer(tamagochiWatcher);

        paint = new Paint();

        overlaySystem = new OverlaySystem(this);
        calendarWatcher = new CalendarWatcher(baseContext, core);
        calendarWatcher.update(baseContext);
        if (!isLimited) {
            smsWatcher = new SMSWatcher(baseContext, core);
            callWatcher = new CallWatcher(baseContext, core);
        }
        quietTimeManager = new QuietTimeManager();
        initMessagesWatchers(baseContext);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        androidAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        windowManager = (WindowManager) baseContext.getSystemService(WINDOW_SERVICE);

        // The display size must be known before AnimationBase and BitmapLoader are scaled below.
        displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);

        // Each sensor orientation event re-reads the display size; refreshDisplaySize only acts
        // when the size actually changed.
        orientationEventListener = new OrientationEventListener(baseContext) {

            @Override
            public void onOrientationChanged(int orientation) {
                refreshDisplaySize();
            }
        };
        orientationEventListener.enable();

        AnimationBase.onSizeChanged(displaySize.x, displaySize.y);
        BitmapLoader.initScale(displaySize.x, displaySize.y);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // A null key loads every setting, including updateTimeout and the locale, before the first
        // tick is posted.
        updateSettings(sharedPreferences, null);
        updateTimers(sharedPreferences);
        com.norlaren.android.advisor.alarms.AlarmManager.initInstance(getApplicationContext());
        if (!isLimited) {
            smsWatcher.init(getApplicationContext(), sharedPreferences);
            callWatcher.init(getApplicationContext(), sharedPreferences);
        }

        Log.d(TAG, "onCreate");
        core.setInitialState();
        rateItManager = new RateItManager(baseContext, sharedPreferences);
        lastUpdateTime = System.currentTimeMillis();
        // Starts active mode, which matches isActiveUpdate's initial value of true; with the
        // default fps "10" the first tick runs after 100 ms.
        handler.postDelayed(runnable, updateTimeout);

        Log.i(TAG, "Registering Engine receivers...");

        // Same broadcast that scheduleNextUpdate re-arms and changeUpdateState cancels in passive
        // mode.
        alarmPendingIntent = PendingIntent.getBroadcast(
                baseContext, 0, new Intent(ALARM_ACTION), 0);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ALARM_ACTION);
        scheduledAlarmReceiver = new ScheduledAlarmReceiver();
        baseContext.registerReceiver(scheduledAlarmReceiver, intentFilter);

        // The passive alarm is armed 10 s after init even in active mode, where its receiver
        // ignores it. The receiver is registered just above, before arming.
        androidAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 10000,
                alarmPendingIntent);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangedReceiver = new TimeChangedReceiver();
        baseContext.registerReceiver(timeChangedReceiver, intentFilter);

        // Phone-state and SMS receivers are only registered in the full flavor, because their
        // watchers only exist there.
        if (!isLimited) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            callReceiver = new CallReceiver();
            baseContext.registerReceiver(callReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            smsReceiver = new SMSReceiver();
            baseContext.registerReceiver(smsReceiver, intentFilter);
        }

        // Screen on/off broadcasts are what switch between active and passive updates.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateChangeReceiver = new ScreenStateChangeReceiver();
        baseContext.registerReceiver(screenStateChangeReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryBroadcastReceiver = new BatteryBroadcastReceiver();
        baseContext.registerReceiver(batteryBroadcastReceiver, intentFilter);

        // This receiver handles the weather and game alarms armed in updateTimers plus three other
        // alarm actions.
        intentFilter = new IntentFilter();
        intentFilter.addAction(AlarmBroadcastReceiverKt.ACTION_ALARM_MESSAGING);
        intentFilter.addAction(AlarmBroadcastReceiverKt.ACTION_ALARM_BATTERY);
        intentFilter.addAction(AlarmBroadcastReceiverKt.ACTION_ALARM_WEATHER);
        intentFilter.addAction(AlarmBroadcastReceiverKt.ACTION_ALARM_GAME);
        intentFilter.addAction(AlarmBroadcastReceiverKt.ACTION_ALARM_NOTIFY_TRIAL);
        alarmBroadcastReceiver = new AlarmBroadcastReceiver();
        baseContext.registerReceiver(alarmBroadcastReceiver, intentFilter);
    }

    /**
     * Creates one watcher per messaging app in ordinal order, so getMessagesWatcher can index by
     * ordinal.
     */
    private void initMessagesWatchers(Context baseContext) {
        messagesWatchers = new MessagesWatcher[MessagingApp.values().length];
        for (MessagingApp app : MessagingApp.values()) {
            messagesWatchers[app.ordinal()] = new MessagesWatcher(baseContext, core, app);
        }
    }

    /**
     * Created on first call and shared by every later caller, including after a service restart,
     * because the field is static.
     */
    public BlockManager getBlockManager() {
        if (blockManager == null) {
            blockManager = new BlockManager();
            blockManager.createList(this);
        }
        return blockManager;
    }

    /**
     * Prefers the live manager's state and falls back to the value captured in init.
     */
    public int getLastUpgradeManagerState() {
        if (upgradeManager != null) {
            return upgradeManager.getCurrentState();
        }
        return lastUpgradeState;
    }

    /**
     * Starts as true, so without an upgrade manager the app counts as blocked.
     */
    private boolean lastBlockState = true;
    public boolean isUpgradeManagerBlocked() {
        if (upgradeManager != null) {
            return upgradeManager.isBlocked();
        }
        return lastBlockState;
    }

    /**
     * Runs a passive step for each ALARM_ACTION broadcast while in passive mode.
     */
    private class ScheduledAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarm armed at init may fire while the Handler ticks; those ticks go on alone.
            if (ALARM_ACTION.equals(intent.getAction()) && !isActiveUpdate) {
                tickPassive();
            }
        }
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it cancels the pending schedule of the old
     * mode (the Handler post or the alarm) before flipping the flag, so the two loops never run
     * together. It then schedules the first step of the new mode.
     */
    private void changeUpdateState(boolean isActive) {
        if (isActiveUpdate == isActive) return;
        Log.d(TAG, "Switching update mode to " + (isActive ? "active" : "passive"));
        if (isActiveUpdate) {
            handler.removeCallbacks(runnable);
        } else {
            androidAlarmManager.cancel(alarmPendingIntent);
        }
        isActiveUpdate = isActive;
        scheduleNextUpdate(updateTimeout);
    }

    /**
     * In passive mode the argument is ignored and the alarm is always set 2000 ms ahead. From
     * KitKat on, set may be batched, so setExact keeps the 2 s spacing.
     */
    private void scheduleNextUpdate(long updateTimeout) {
        if (isActiveUpdate) {
            handler.postDelayed(runnable, updateTimeout);
        } else {
            long triggerAtTime = SystemClock.elapsedRealtime() + 2000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                androidAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtTime, alarmPendingIntent);
            } else {
                androidAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtTime, alarmPendingIntent);
            }
        }
    }

    /**
     * Stores the new language, applies it as the default locale and through LocaleHelper, and
     * refreshes resources. It then rebuilds the localized sound list that playSound consults.
     */
    public void onLanguageChange(String langCode) {
        Log.d(TAG, ">>onLanguageChange(), langCode = " + langCode);
        currentLocale = langCode;
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Log.i(TAG, "Locale changed: " + locale);
        final Configuration config = new Configuration();
        LocaleHelper.setLocale(getApplicationContext() , langCode);
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        rebuildLocaleCache();
    }

    public String getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Lists the assets under sounds-<lang>: code "EN" gives "sounds-en". Entries have that folder
     * plus one separator character stripped, so "sounds-en/bark.ogg" becomes "bark.ogg". Entries
     * no longer than the folder name are skipped. A null listing or an IOException leaves the
     * cache null, and playSound then always uses the shared "sounds/" folder. currentLocale must
     * already be set.
     */
    private void rebuildLocaleCache() {
        String localizedPath = "sounds-" + currentLocale.toLowerCase();
        String[] files;
        try {
            files = CharacterManager.getInstance(getApplicationContext())
                    .getAssetsList(localizedPath);
            if (files == null) {
                localizedSoundFiles = null;
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            localizedSoundFiles = null;
            return;
        }

        localizedSoundFiles = new ArrayList<>();
        for (String fileName : files) {
            if (fileName.length() > localizedPath.length()) {
                localizedSoundFiles.add(fileName.substring(localizedPath.length() + 1));
            }
        }
        Log.i(TAG, "Localized sounds cache rebuilt: " + localizedSoundFiles.size());
    }

    /**
     * Core receives the gap between the current time under the new clock and the last step; a
     * clock moved forward one hour gives about 3,600,000 ms.
     */
    private void onTimeChanged() {
        com.norlaren.android.advisor.alarms.AlarmManager.getInstance().onTimeChanged();
        calendarWatcher.onTimeChanged(getApplicationContext(), System.currentTimeMillis());
        core.onTimeChanged(System.currentTimeMillis() - lastUpdateTime);
    }

    /**
     * Runs one active step per pass. A pass repeats inline while less than 5 ms remain before the
     * next step would be due. With updateTimeout 100 and a step that took 97 ms, 100 - 97 = 3 < 5,
     * so another step runs at once instead of being posted.
     */
    private void tick() {
        long updateTimeout;
        do {
            long dt = System.currentTimeMillis() - lastUpdateTime;
            lastUpdateTime = System.currentTimeMillis();
            // If the wall clock moved backwards, dt is clamped to 0 so components never receive a
            // negative step.
            dt = dt < 0 ? 0 : dt;

            // Deferred taps are delivered before core.update so core sees the tap within the same
            // step.
            updateTouches();
            core.update(dt / 1000.0f);

            // With neither the overlay nor the app view visible, nothing needs drawing, so steps
            // slow to 2000 ms.
            updateTimeout = !overlaySystem.isActive() && view == null
                    ? 2000 : EngineService.this.updateTimeout;
            if (view != null) {
                view.callRepaint();
            }
            if (overlaySystem.isActive()) {
                overlaySystem.update(core.getCurrentAnimation());
                overlaySystem.callRepaint();
            }

            update(dt);
        } while (updateTimeout - (System.currentTimeMillis() - lastUpdateTime) < 5);
        scheduleNextUpdate(updateTimeout);
    }

    /**
     * A passive step: it updates watchers and core but draws nothing. If this step made the
     * overlay active, it switches to active mode so the overlay animates at full rate; otherwise
     * it re-arms the 2 s alarm.
     */
    private void tickPassive() {
        long dt = System.currentTimeMillis() - lastUpdateTime;
        lastUpdateTime = System.currentTimeMillis();
        dt = dt < 0 ? 0 : dt;
        boolean wasActive = overlaySystem.isActive();
        update(dt);
        core.update(dt / 1000.0f);
        if (!wasActive && overlaySystem.isActive()) {
            changeUpdateState(true);
        } else {
            scheduleNextUpdate(EngineService.this.updateTimeout);
        }
    }

    /**
     * Per-step work shared by both modes. It offers and saves the trial on every step, polls every
     * watcher, and advances the tamagochi watcher by dt and the alarm manager to lastUpdateTime.
     * upgradeManager and rateItManager must already exist.
     */
    private void update(float dt) {
        Context baseContext = getApplicationContext();
        upgradeManager.offer();
        upgradeManager.saveTrial();
        calendarWatcher.update(baseContext);
        if (!isLimited) {
            smsWatcher.update(baseContext);
            callWatcher.update(baseContext);
        }
        updateMessagesWatchers(baseContext);
        tamagochiWatcher.update(core, dt);
        com.norlaren.android.advisor.alarms.AlarmManager.getInstance().update(lastUpdateTime, core);
        rateItManager.update();
    }

    private void updateMessagesWatchers(Context baseContext) {
        for (MessagesWatcher watcher : messagesWatchers) {
            watcher.update(baseContext);
        }
    }

    /* Audio */

    private MediaPlayer mediaPlayer;
    /**
     * Starts playback once async preparation finishes and attaches the completion listener that
     * releases the player.
     */
    private MediaPlayer.OnPreparedListener mediaPlayerOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.setOnCompletionListener(mediaPlayerOnCompleteListener);
            Log.d(TAG, "MediaPlayer: Prepare completed.");
            mp.start();

        }
    };
    /**
     * Sound names relative to the current locale's folder; null means no localized sounds exist.
     */
    private List<String> localizedSoundFiles;
    private String currentLocale;
    private boolean enableSounds;
    /**
     * Releases the finished player and gives back audio focus. The field is cleared only if it
     * still points at this player, because a later playSound may already have replaced it.
     */
    private MediaPlayer.OnCompletionListener mediaPlayerOnCompleteListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            Log.d(TAG, "MediaPlayer: Playback completed.");
            if (mediaPlayer == mp) {
                mediaPlayer = null;
            }
        }
    };
    /**
     * Focus changes are ignored, so a sound keeps playing when another app takes focus.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {

    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSettings(sharedPreferences, key);
    }

    /**
     * A null key reloads every setting; a non-null key reloads only the matching local field.
     * Every component still receives the call so it can filter by key itself. A null preferences
     * argument falls back to the default preferences.
     */
    public void updateSettings(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, ">>updateSettings(), key = " + key);
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        if (key == null || PREF_FPS.equals(key)) {
            final String fps = sharedPreferences.getString(PREF_FPS, "10");
            // The fps string must parse to a positive integer: "10" gives 1000/10 = 100 ms and
            // "20" gives 50 ms. The new timeout takes effect the next time a step is scheduled.
            updateTimeout = 1000 / Integer.parseInt(fps);
        }
        if (key == null || PREF_SOUNDS.equals(key)) {
            enableSounds = sharedPreferences.getBoolean(PREF_SOUNDS, false);
        }
        if (key == null || PREF_ENABLED.equals(key)) {
            enabled = sharedPreferences.getBoolean(PREF_ENABLED, false);
        }
        if (key == null || PREF_IGNORE_MEDIA.equals(key)) {
            isIgnoringMedia = sharedPreferences.getBoolean(PREF_IGNORE_MEDIA, false);
        }

        core.updateSettings(sharedPreferences, key);
        calendarWatcher.updateSettings(sharedPreferences, key);
        if (!isLimited) {
            smsWatcher.updateSettings(sharedPreferences, key);
            callWatcher.updateSettings(sharedPreferences, key);
        }

        updateMessagesWatchersSettings(sharedPreferences, key);

        tamagochiWatcher.updateSettings(sharedPreferences, key);
        priorityComparer.updateSettings(sharedPreferences, key);
        quietTimeManager.updateSettings(sharedPreferences, key);
        // Runs for every key, so unrelated preference changes also re-arm the weather and game
        // alarms.
        updateTimers(sharedPreferences);

        // The locale is handled after all components are updated. On the first call currentLocale
        // is null, so the sound cache is always built at init.
        if (key == null || PREF_LOCALE.equals(key)) {
            String langCode = sharedPreferences.getString(PREF_LOCALE,
                    LocaleSupport.getInstance(getApplicationContext()).getDefaultLangCode());
            if (currentLocale == null || !currentLocale.equals(langCode)) {
                onLanguageChange(langCode);
            }
        }

        Log.d(TAG, "Updating settings. Update time: " + updateTimeout + " key: " + key);
    }

    private void updateMessagesWatchersSettings(SharedPreferences sharedPreferences, String key) {
        for (MessagesWatcher watcher : messagesWatchers) {
            watcher.updateSettings(sharedPreferences, key);
        }
    }

    /**
     * 0 means no tap is pending; otherwise it is the wall-clock deadline for a second tap, 200 ms
     * after the first release.
     */
    private long tapTime;
    private MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    private boolean tapDoHitTest;

    /**
     * With the first release at t = 1000, tapTime is 1200. The first step with lastUpdateTime past
     * 1200 delivers it as a single tap at the stored coordinates and clears tapTime.
     */
    private void updateTouches() {
        if (tapTime == 0) return;
        if (lastUpdateTime > tapTime) {
            core.onTap(coords.x, coords.y, tapDoHitTest);
            tapTime = 0;
        }
    }

    /**
     * The character is drawn into the caller's canvas only while the overlay is not showing it,
     * unless the caller explicitly ignores the overlay.
     */
    public void draw(Canvas canvas, boolean bornComplete, boolean ignoreOverlay) {
        if (!overlaySystem.isActive() || ignoreOverlay) {
            core.draw(canvas, paint, bornComplete);
        }
    }

    private QuietTimeManager quietTimeManager;
    /**
     * Default of 100 ms between active steps until updateSettings reads PREF_FPS.
     */
    private int updateTimeout = 100;
    /**
     * Starts true because init posts the first Handler tick.
     */
    private boolean isActiveUpdate = true;
    /**
     * Set once the pointer travels past the drag threshold during a gesture, and reset on release.
     */
    private boolean isPointerMoved;
    private MotionEvent.PointerCoords pointerPress = new MotionEvent.PointerCoords();
    private Point displaySize;

    /**
     * ACTION_UP decides the gesture. After a drag it sends Swipe. Otherwise a first release taps
     * at once, or, with double tap enabled, is deferred for 200 ms. A second release inside that
     * window sends a double tap and cancels the pending single tap. A second release after the
     * window but before the next step is dropped, and the pending tap fires on that step. Every
     * event is reported as consumed.
     */
    public boolean onTouch(MotionEvent e, boolean tapDoHitTest) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            e.getPointerCoords(0, pointerPress);
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !isPointerMoved) {
            e.getPointerCoords(0, coords);
            float dx = coords.x - pointerPress.x;
            float dy = coords.y - pointerPress.y;
            // The drag threshold is 100 px scaled by the bitmap scale; at scale 1.5 the pointer
            // must move more than 150 px from the press point.
            if (Math.sqrt(dx * dx + dy * dy) > BitmapLoader.getScale() * 100) {
                isPointerMoved = true;
            }
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            e.getPointerCoords(0, coords);
            this.tapDoHitTest = tapDoHitTest;
            if (isPointerMoved) {
                isPointerMoved = false;
                core.onEvent(StateSwitchTrigger.Swipe, 0);
            } else {
                if (tapTime == 0) {
                    if (core.isDoubleTapEnabled()) {
                        tapTime = System.currentTimeMillis() + 200;
                    } else {
                        core.onTap(coords.x, coords.y, tapDoHitTest);
                    }
                } else {
                    if (System.currentTimeMillis() < tapTime) {
                        core.onDoubleTap(coords.x, coords.y, tapDoHitTest);
                        tapTime = 0;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * A non-null view marks the app UI as visible: tick repaints it every step and isAppRunning
     * reports true.
     */
    public void setView(AdvisorView view) {
        this.view = view;
    }

    private OrientationEventListener orientationEventListener;

    /**
     * Returns true immediately when the overlay already has the requested visibility; with
     * forceUpdate it re-shows using the new item. Otherwise it refreshes the display size before
     * showing or hiding. Showing while in passive mode returns false, because no Handler ticks are
     * running to animate it. Hiding also releases the bitmap cache.
     */
    public boolean updateOverlayState(boolean showRequest, Positionable item, boolean forceUpdate) {
        if (showRequest == overlaySystem.isActive()) {
            if (showRequest && forceUpdate) {
                overlaySystem.hide();
                overlaySystem.show(item);
            }
            return true;
        }
        refreshDisplaySize();
        if (showRequest) {
            overlaySystem.show(item);
            if (!isActiveUpdate) return false;
        } else {
            BitmapLoader.releaseCache();
            overlaySystem.hide();
        }
        return true;
    }

    /**
     * The sound setting is checked when the call is made, not when the delayed playback starts.
     * The delay is in seconds: 0.5 gives 500 ms. A name found in the localized cache, such as
     * "bark.ogg" under locale "en", loads "sounds-en/bark.ogg"; any other name loads
     * "sounds/bark.ogg". The field is overwritten by each new player, while an earlier player
     * keeps playing and releases itself on completion.
     */
    public void playSound(final String name, final float volume, final boolean ignoreSetting, float delay) {
        if (ignoreSetting || isSoundEnabled()) {
            handler.postDelayed(() -> {
                String fullName;
                if (localizedSoundFiles != null && localizedSoundFiles.contains(name)) {
                    fullName = "sounds-" + currentLocale.toLowerCase() + "/" + name;
                } else {
                    fullName = "sounds/" + name;
                }
                Log.d(TAG, "Loading sound: " + fullName);
                try {
                    final AssetFileDescriptor descriptor = CharacterManager.getInstance(getApplicationContext()).getAssetFileDescriptor(fullName);
                    if (descriptor == null) {
                        Log.e(TAG, "Failed to get stream for " + fullName);
                        return;
                    }

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnPreparedListener(this.mediaPlayerOnPreparedListener);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // The descriptor can be closed once setDataSource has returned or failed.
                    try {
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    } finally {
                        descriptor.close();
                    }
                    mediaPlayer.setVolume(volume, volume);
                    // A short sound only ducks other audio; the focus is given back on completion.
                    audioManager.requestAudioFocus(audioFocusChangeListener,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                }


            }, (long)(delay * 1000));
        }
    }

    /**
     * Sound needs all four conditions: the setting on, the ringer in normal mode, a non-zero media
     * volume, and no quiet time.
     */
    public boolean isSoundEnabled() {
        return enableSounds && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 && !quietTimeManager.isQuietTime();
    }

    /**
     * Vibration is allowed outside quiet time, and during quiet time unless vibration is disabled
     * for it.
     */
    public boolean canVibrate() {
        return !quietTimeManager.isQuietTime() || !quietTimeManager.isDisableVibration();
    }

    public boolean isAppRunning() {
        return view != null;
    }

    /**
     * Idle means the screen is off (passive mode) or the home screen is in front.
     */
    public boolean isUserIdle() {
        return !isActiveUpdate || ActivityHelper.isAtHome(this);
    }

    /**
     * Blocks when the engine is disabled or any watcher is blocking. The limited flavor leaves out
     * the call and SMS watchers because it never creates them.
     */
    public boolean isBlocking() {
        return !isLimited
                ? !enabled || callWatcher.isBlocking() || calendarWatcher.isBlocking() || smsWatcher.isBlocking() || isMessagingWatcherBlocking()
                : !enabled || calendarWatcher.isBlocking() || isMessagingWatcherBlocking();
    }

    /**
     * Only reacts when both width and height differ from the last seen size, as in a rotation from
     * 1080x1920 to 1920x1080. A change in just one dimension is not reported to the animations or
     * core.
     */
    private void refreshDisplaySize() {
        windowManager.getDefaultDisplay().getSize(displaySize);
        if (lastWidth != displaySize.x && lastHeight != displaySize.y) {
            lastWidth = displaySize.x;
            lastHeight = displaySize.y;
            AnimationBase.onSizeChanged(displaySize.x, displaySize.y);

            core.onOrientationChanged(displaySize.x, displaySize.y);
            Log.d(TAG, "Orientation changed to: " + lastWidth + "x" + lastHeight);
        }
    }


    /**
     * Action of the self-addressed broadcast used for passive steps; both the pending intent and
     * the receiver filter use it.
     */
    private final String ALARM_ACTION = "com.norlaren.advisor.SCHEDULED_ALARM";
    private boolean isIgnoringMedia;
    public static final String PREF_ENABLED = "pref_enabled";
    public static final String PREF_FPS = "pref_fps";
    public static final String PREF_IGNORE_MEDIA = "pref_ignoreMedia";
    public static final String PREF_SOUNDS = "pref_sounds";
    public static final String PREF_LOCALE = "pref_locale";
    /**
     * Stays true until onCreate reads the build flavor.
     */
    private boolean isLimited = true;

    /**
     * Reports media playback unless media is ignored or the overlay is animating. When it reports
     * playing, it also clears the core's queue as a side effect.
     */
    private boolean isMusicPlaying() {
        if (isIgnoringMedia) return false;
        final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        boolean playing = audioManager.isMusicActive() && !isAnimationPlaying();
        if (playing) {
            core.clearQueue();
        }
        return playing;
    }

    private boolean isAnimationPlaying() {
        return overlaySystem.isActive();
    }

    public boolean isTrialBlocked() {
        return upgradeManager != null && upgradeManager.isBlocked();
    }

    /**
     * True as soon as any messaging watcher blocks.
     */
    private boolean isMessagingWatcherBlocking() {
        return Stream.of(messagesWatchers).filter(Watcher::isBlocking).findFirst().isPresent();
    }

    /**
     * Packs app visibility and the sound state into one value through StateSwitchCondition.pack.
     */
    public int getState() {
        return StateSwitchCondition.pack(isAppRunning(), isSoundEnabled());
    }

    public void doEventOnClick(NotificationEvent event) {
        event.doOnClick(getApplicationContext());
    }

    public void sendEvent(Map<String, String> event) {
        tracker.send(event);
    }

    public void sendEvent(String category, String action) {
        tracker.send(new HitBuilders.EventBuilder(category, action).build());
        Log.d(TAG, "Sending analytics event: " + category + ":" + action);
    }

    /**
     * Screen on selects active Handler steps and screen off selects passive alarm steps. In the
     * full flavor the call watcher is told about screen off before the mode switches.
     */
    public void onScreenStateChanged(boolean state) {
        if (!state && !isLimited) {
            callWatcher.onScreenOff();
        }
        changeUpdateState(state);
    }

    /**
     * Does nothing before init. Otherwise it replaces core with a new instance wired to the same
     * comparer and action performer, then points every watcher that holds a state handler at the
     * new core. The locale sound cache is also rebuilt, which relies on currentLocale already
     * being set.
     */
    public void reloadCore() {
        if (!isInitialized) return;
        core = new Core(getApplicationContext());
        core.setEngineService(this);
        core.setPriorityComparer(priorityComparer);
        core.setActionPerformer(tamagochiWatcher);
        core.setInitialState();
        rebuildLocaleCache();
        calendarWatcher.setStateHandler(core);
        if (!isLimited) {
            smsWatcher.setStateHandler(core);
            callWatcher.setStateHandler(core);
        }

        setStateHandlersForMessagesWatchers(core);
    }

    private void setStateHandlersForMessagesWatchers(StateHandler stateHandler) {
        for (MessagesWatcher watcher : messagesWatchers) {
            watcher.setStateHandler(stateHandler);
        }
    }
}
