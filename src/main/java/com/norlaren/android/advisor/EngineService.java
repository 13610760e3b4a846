/*
 * Keeps the advisor engine running as a started and bound Android service: it owns the animation
 * state machine (Core), the watchers that feed it events, and the timing that drives them. Once a
 * character package opens, init builds every component, registers system broadcast receivers and
 * starts a tick loop. While the screen is on, ticks come from a Handler at the configured frame
 * rate. While it is off, ticks come from exact AlarmManager alarms every two seconds, and
 * tickPassive switches back to Handler ticks if the overlay turns on. Touch input from the view is
 * turned into tap, double-tap and swipe events for Core, and shared preferences are pushed to
 * every component whenever they change.
 */
package com.norlaren.android.advisor;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.norlaren.android.advisor.animations.AnimationBase;
import com.norlaren.android.advisor.animations.BitmapLoader;
import com.norlaren.android.advisor.animations.Positionable;
import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.states.Core;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.StateHandler;
import com.norlaren.android.advisor.states.StateSwitchCondition;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.utils.LocaleSupport;
import com.norlaren.android.advisor.utils.NotificationsKt;
import com.norlaren.android.advisor.utils.PermissionUtil;
import com.norlaren.android.advisor.utils.PriorityComparer;
import com.norlaren.android.advisor.utils.QuietTimeManager;
import com.norlaren.android.advisor.utils.RateItManager;
import com.norlaren.android.advisor.watchers.CalendarWatcher;
import com.norlaren.android.advisor.watchers.CallReceiver;
import com.norlaren.android.advisor.watchers.CallWatcher;
import com.norlaren.android.advisor.watchers.SMSReceiver;
import com.norlaren.android.advisor.watchers.SMSWatcher;
import com.norlaren.android.advisor.watchers.ScreenStateChangeReceiver;
import com.norlaren.android.advisor.watchers.TamagochiWatcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EngineService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "EngineService";
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is alive;
     * tryInit uses this to decide between starting the service and initialising the running one.
     */
    private static EngineService instance;
    /**
     * Guards tryCreate against binding twice; it is reset only in onDestroy, on both the
     * initialised and uninitialised paths.
     */
    private static boolean isBound = false;
    private static EngineServiceConnection connection;
    /**
     * Time interval for double tap in milliseconds.
     */
    private final int DOUBLE_TAP_TIME = 200;
    /**
     * Update period when running in idle.
     */
    private final int IDLE_UPDATE_TIME = 2 * 1000;
    /**
     * Passive ticks use this fixed period whatever delay scheduleNextUpdate is given, so with the
     * screen off the engine advances every two seconds.
     */
    private final int PASSIVE_UPDATE_TIME = 2 * 1000;
    /**
     * Distance in unscaled pixels; onTouch multiplies it by the bitmap scale, so with a scale of
     * 1.5 a swipe needs a drag of more than 150 pixels.
     */
    private final int SWIPE_DELTA = 100;
    /**
     * Action of the broadcast that alarmPendingIntent carries; ScheduledAlarmReceiver registers
     * for exactly this action.
     */
    private final String ALARM_ACTION = "com.norlaren.advisor.SCHEDULED_ALARM";
    /**
     * Cached last motion event for current pointer.
     */
    private MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

    /**
     * Holds only the most recently created player; earlier players release themselves on
     * completion, and the completion listener clears this field only if it still points at the
     * player that finished.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Current UI context for animation, may be null if there is no UI present.
     */
    private AdvisorView view;
    private OverlaySystem overlaySystem;
    /**
     * Representing current actual animation state - current set of
     * active animation layers.
     */
    private Core core;
    private List<String> localizedSoundFiles;
    private String currentLocale;
    private Handler handler;
    /**
     * The Handler callback for active mode; it is posted in init and by scheduleNextUpdate, and it
     * is removed when switching to passive mode or in onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };
    private Paint paint;
    /**
     * Wall-clock time of the last engine step; tick, tickPassive and onTimeChanged all measure
     * their elapsed time from it, and updateTouches compares it with the pending tap deadline.
     */
    private long lastUpdateTime;
    /**
     * Whether the pointer moved far enough to count as a swipe.
     */
    private boolean isPointerMoved;
    /**
     * Position of the most recent ACTION_DOWN; swipe distance is measured from here.
     */
    private MotionEvent.PointerCoords pointerPress = new MotionEvent.PointerCoords();
    /**
     * Zero means no single tap is pending; otherwise it is the wall-clock deadline by which a
     * second tap counts as a double tap.
     */
    private long tapTime;
    /**
     * Hit-test flag of the last ACTION_UP, kept so a deferred single tap fires with the same flag.
     */
    private boolean tapDoHitTest;
    private AudioManager audioManager;
    /**
     * Milliseconds between active ticks, 100 until updateSettings derives it from the frame-rate
     * preference.
     */
    private int updateTimeout = 100;
    private boolean enableSounds = false;
    private CallWatcher callWatcher;
    private SMSWatcher smsWatcher;
    private TamagochiWatcher tamagochiWatcher;
    private CalendarWatcher calendarWatcher;
    private ScreenStateChangeReceiver screenStateChangeReceiver;
    private CallReceiver callReceiver;
    private SMSReceiver smsReceiver;
    private TimeChangedReceiver timeChangedReceiver;
    private OrientationEventListener orientationEventListener;
    /**
     * Zero until the first refreshDisplaySize call that records a new size.
     */
    private int lastWidth;
    private int lastHeight;
    private Point displaySize;
    private UpgradeManager upgradeManager;
    private RateItManager rateItManager;
    private PriorityComparer priorityComparer;
    private QuietTimeManager quietTimeManager;

    /**
     * Mirrors the "pref_enabled" preference; it drives the foreground notification and makes
     * isBlocking return true when off.
     */
    private boolean enabled;

    private AlarmManager androidAlarmManager;
    private PendingIntent alarmPendingIntent;
    private ScheduledAlarmReceiver scheduledAlarmReceiver;
    /**
     * Starts true, so the service first ticks through the Handler; onScreenStateChanged flips it
     * through changeUpdateState.
     */
    private boolean isActiveUpdate = true;
    private WindowManager windowManager;
    private String launcherPackage;
    private ActivityManager activityManager;

    /**
     * Makes init run once; onDestroy and reloadCore also check it, because most fields stay null
     * until init has run.
     */
    private boolean isInitialized;
    /**
     * Ignores a repeated onCreate on the same service object.
     */
    private boolean isCreated;

    private Tracker tracker;

    /**
     * Playback starts only after asynchronous preparation; the completion listener is attached
     * here, just before start.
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
     * Releases the finished player and gives back the audio focus requested in playSound.
     */
    private MediaPlayer.OnCompletionListener mediaPlayerOnCompleteListener
            = new MediaPlayer.OnCompletionListener() {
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
     * Focus changes are ignored; the same listener object must be passed to both requestAudioFocus
     * and abandonAudioFocus so that the request can be matched when it is abandoned.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int i) {
                }
            };

    public EngineService() {
        priorityComparer = new PriorityComparer();
    }

    /**
     * Creates and binds the service, initializing engine.
     */
    public static void tryInit(Context context) {
        if (instance == null) {
            tryCreate(context);
        } else {
            CharacterManager characterManager = CharacterManager.getInstance(context);
            boolean opened = characterManager.openPackage();
            if (opened) {
                instance.init();
            }
        }
    }

    public static EngineService getInstance() {
        return instance;
    }

    /**
     * Returns false without doing anything if a bind is already outstanding. The service is both
     * started and bound, so it keeps running after the connection unbinds, and START_STICKY asks
     * the system to recreate it after it is killed.
     */
    public static boolean tryCreate(Context context) {
        if (isBound) {
            return false;
        }
        connection = new EngineServiceConnection(context);
        isBound = true;
        Intent intent = new Intent(context, EngineService.class);
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EngineBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart");
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isCreated) {
            Log.d(TAG, "Service onCreate: Ignored: already created.");
            return;
        }
        // instance is published before init so that components built during init can already reach
        // the service through getInstance.
        instance = this;
        isCreated = true;
        Log.d(TAG, "Service onCreate");
        handler = new Handler();

        CharacterManager characterManager = CharacterManager.getInstance(getApplicationContext());
        boolean opened = characterManager.openPackage();
        // When no package can be opened yet, the service stays created but idle until tryInit
        // calls init later.
        if (opened) { //If already active, post init.
            init();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        instance = null;
        // Nothing beyond the bind flag was set up before init, so the teardown below would hit
        // null fields.
        if (!isInitialized) {
            isBound = false;
            super.onDestroy();
            return;
        }
        // Teardown undoes init: it saves trial state, destroys Core and the watchers, stops
        // preference callbacks and the tick Handler, then unregisters every receiver that init
        // registered.
        upgradeManager.saveTrial();
        core.destroy();
        Context context = getApplicationContext();
        smsWatcher.destroy(context);
        callWatcher.destroy(context);
        calendarWatcher.destroy(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        handler.removeCallbacks(runnable);

        BitmapLoader.cleanup();

        orientationEventListener.disable();

        context.unregisterReceiver(scheduledAlarmReceiver);
        context.unregisterReceiver(timeChangedReceiver);
        context.unregisterReceiver(screenStateChangeReceiver);
        context.unregisterReceiver(smsReceiver);
        // Only registered when the phone state permission was granted
        if (callReceiver != null) {
            context.unregisterReceiver(callReceiver);
        }

        isBound = false;

        super.onDestroy();
    }

    /**
     * Called on actual create (may happen later than service create).
     */
    public void init() {
        if (isInitialized) {
            return;
        }
        Log.d(TAG, "Engine initialization...");
        isInitialized = true;
        Context context = getApplicationContext();

        AdvisorApplication application = ((AdvisorApplication) getApplication());
        tracker = application.getTracker();

        tamagochiWatcher = new TamagochiWatcher(this);
        priorityComparer = new PriorityComparer();
        upgradeManager = UpgradeManager.getInstance(context, (AdvisorApplication) getApplication());

        // Core must exist before the watchers, which are constructed with it as their state
        // handler, and before updateSettings below forwards preferences to it.
        core = new Core(context);
        core.setEngineService(this);
        core.setPriorityComparer(priorityComparer);

        paint = new Paint();
        overlaySystem = new OverlaySystem(this);


        //Watchers
        calendarWatcher = new CalendarWatcher(context, core);
        // The calendar watcher takes one update immediately, before the first tick.
        calendarWatcher.update(context);
        smsWatcher = new SMSWatcher(context, core);
        callWatcher = new CallWatcher(context, core);

        quietTimeManager = new QuietTimeManager();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        androidAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);

        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                refreshDisplaySize();
            }
        };
        orientationEventListener.enable();

        // Animation sizes and bitmap scale are set from the current display size before any state
        // is drawn; later changes arrive through refreshDisplaySize.
        AnimationBase.onSizeChanged(displaySize.x, displaySize.y);
        BitmapLoader.initScale(displaySize.x, displaySize.y);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Called with a null key so that every setting is applied, including frame rate and
        // locale; the other components it reaches are all constructed above.
        updateSettings(prefs, null);
        com.norlaren.android.advisor.alarms.AlarmManager.initInstance(getApplicationContext());
        smsWatcher.init(getApplicationContext(), prefs);
        callWatcher.init(getApplicationContext(), prefs);

        Log.d(TAG, "onCreate");
        //Detect Launcher package name
        PackageManager packageManager = getPackageManager();
        // Resolves the default home-screen activity; isAtHome compares running processes or tasks
        // with this package, and treats a null result as being at home.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launchername =
                packageManager.resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (launchername != null) {
            launcherPackage = launchername.activityInfo.packageName;
            Log.i(TAG, "Launcher found: " + launcherPackage);
        }

        core.setInitialState();

        rateItManager = new RateItManager(context, prefs);

        lastUpdateTime = System.currentTimeMillis();
        // The first Handler tick is posted after updateSettings, so it already uses the configured
        // frame rate.
        handler.postDelayed(runnable, updateTimeout);

        Log.i(TAG, "Registering Engine receivers...");
        // The alarm is armed ten seconds after init even though the service starts in active mode;
        // ScheduledAlarmReceiver ignores it until passive mode is on.
        alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALARM_ACTION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ALARM_ACTION);
        scheduledAlarmReceiver = new ScheduledAlarmReceiver();
        context.registerReceiver(scheduledAlarmReceiver, filter);
        androidAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 10 * 1000, alarmPendingIntent);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangedReceiver = new TimeChangedReceiver();
        context.registerReceiver(timeChangedReceiver, filter);

        // The phone-state receiver is registered only when the permission is held, so callReceiver
        // may stay null; onDestroy checks for that.
        if (PermissionUtil.INSTANCE.hasPhoneStatePermission(this)) {
            filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
            callReceiver = new CallReceiver();
            context.registerReceiver(callReceiver, filter);
        }

        filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        smsReceiver = new SMSReceiver();
        context.registerReceiver(smsReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateChangeReceiver = new ScreenStateChangeReceiver();
        context.registerReceiver(screenStateChangeReceiver, filter);
    }

    /**
     * @param active If true, update through the handler, otherwise - through scheduled alarms
     */
    private void changeUpdateState(boolean active) {
        if (isActiveUpdate == active) {
            return;
        }
        Log.d(TAG, "Switching update mode to " + (active ? "active" : "passive"));
        if (isActiveUpdate) {
            handler.removeCallbacks(runnable);
        } else { //Passive update
            androidAlarmManager.cancel(alarmPendingIntent);
        }
        isActiveUpdate = active;
        if (active) {
            scheduleNextUpdate(updateTimeout);
        } else {
            scheduleNextUpdate(updateTimeout);
        }
    }


    /**
     * In active mode the given delay is used; in passive mode it is replaced by
     * PASSIVE_UPDATE_TIME. On API 19 and later, set may be delayed and batched, so setExact keeps
     * the two-second period.
     */
    private void scheduleNextUpdate(long nextUpdateDelay) {
        if (isActiveUpdate) {
            handler.postDelayed(runnable, nextUpdateDelay);
        } else {
            long exactTime = SystemClock.elapsedRealtime() + PASSIVE_UPDATE_TIME;
            if (Build.VERSION.SDK_INT >= 19) {
                androidAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, exactTime,
                        alarmPendingIntent);
            } else {
                androidAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, exactTime,
                        alarmPendingIntent);
            }
        }
    }

    /**
     * Updates the process default locale and the base context's resource configuration, then
     * rebuilds the localized sound list for the new locale; the whole string is passed to the
     * Locale constructor as the language.
     */
    public void onLocaleChange(String localeString) {
        this.currentLocale = localeString;
        Locale locale = new Locale(localeString);
        Locale.setDefault(locale);
        Log.i(TAG, "Locale changed: " + locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        rebuildLocaleCache();
    }


    private void rebuildLocaleCache() {
        // For a locale "EN" the prefix is "sounds-en". Each listed entry is expected to start with
        // the prefix plus one separator character: "sounds-en/hi.ogg" is stored as "hi.ogg", and
        // entries no longer than the prefix are skipped.
        String prefix = "sounds-" + currentLocale.toLowerCase();
        try {
            String[] localeAssetFiles;
            localeAssetFiles = CharacterManager.getInstance(getApplicationContext())
                    .getAssetsList(prefix);
            // A null list or a failed listing leaves the cache null, so playSound always uses the
            // default sounds folder.
            if (localeAssetFiles == null) {
                localizedSoundFiles = null;
                return;
            }
            localizedSoundFiles = new ArrayList<String>();
            for (int i = 0; i < localeAssetFiles.length; i++) {
                if (localeAssetFiles[i].length() > prefix.length()) {
                    localizedSoundFiles.add(localeAssetFiles[i].substring(prefix.length() + 1));
                }
            }
            Log.i(TAG, "Localized sounds cache rebuilt: " + localizedSoundFiles.size());
        } catch (IOException e) {
            e.printStackTrace();
            localizedSoundFiles = null;
        }
    }

    /**
     * Alarms and the calendar are re-evaluated against the new wall-clock time. Core receives the
     * time since the last tick, which can be negative if the clock was set back.
     */
    private void onTimeChanged() {
        com.norlaren.android.advisor.alarms.AlarmManager.getInstance().onTimeChanged();
        calendarWatcher.onTimeChanged(getApplicationContext(), System.currentTimeMillis());
        core.onTimeChanged(System.currentTimeMillis() - lastUpdateTime);
    }

    /**
     * Reacts only when both width and height differ from the last recorded values, which is what
     * happens on a rotation; it then resizes animations and notifies Core.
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSettings(sharedPreferences, key);
    }

    /**
     * A null key means "apply everything". Otherwise only the matching local setting is re-read,
     * yet the key is forwarded to each component and the notification is refreshed on every
     * change.
     */
    private void updateSettings(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
        }
        if (key == null || "pref_fps".equals(key)) {
            // The preference is frames per second: "10" gives 1000 / 10 = 100 ms, and "25" gives
            // 40 ms with integer division.
            updateTimeout = 1000 / Integer.parseInt(
                    sharedPreferences.getString("pref_fps", "10"));
        }
        if (key == null || "pref_sounds".equals(key)) {
            enableSounds = sharedPreferences.getBoolean("pref_sounds", false);
        }
        if (key == null || "pref_enabled".equals(key)) {
            enabled = sharedPreferences.getBoolean("pref_enabled", true);
        }
        updateNotification();
        core.updateSettings(sharedPreferences, key);
        calendarWatcher.updateSettings(sharedPreferences, key);
        smsWatcher.updateSettings(sharedPreferences, key);
        callWatcher.updateSettings(sharedPreferences, key);
        tamagochiWatcher.updateSettings(sharedPreferences, key);
        priorityComparer.updateSettings(sharedPreferences, key);
        quietTimeManager.updateSettings(sharedPreferences, key);
        //Locale settings
        if (key == null || "pref_locale".equals(key)) {
            String locale = sharedPreferences.getString("pref_locale", null);
            if (locale == null) {
                locale =
                        LocaleSupport.getInstance(getApplicationContext()).getDefaultLocale();
            }
            // currentLocale is null on the first call, so the locale is always applied once; later
            // it is applied only when the value changes.
            if (currentLocale == null || !currentLocale.equals(locale)) {
                onLocaleChange(locale);
            }
        }
        Log.d(TAG, "Updating settings. Update time: " + updateTimeout + " key: " + key);
    }

    private void updateNotification() {
        if (enabled) {
            // While enabled, the service runs in the foreground with notification id 2; disabling
            // it removes the notification.
            startForeground(2,
                    NotificationsKt.ongoingNotification(this));
        } else {
            stopForeground(true);
        }
    }

    /**
     * Runs engine steps until there is enough time left before the next one. After each step, if
     * fewer than 5 ms remain of the chosen delay, another step runs at once. For example, with a
     * 100 ms delay and a step that took 97 ms, 3 < 5, so it loops instead of posting a 3 ms
     * callback.
     */
    private void tick() {
        long delay;
        do {
            long delta = System.currentTimeMillis() - lastUpdateTime;
            lastUpdateTime = System.currentTimeMillis();
            // A clock moved backwards would give a negative delta; it is treated as no time
            // passing.
            if (delta < 0) {
                delta = 0;
            }

            updateTouches();

            core.update(delta / (float) 1000);

            // The full frame rate is used only while something is visible, either the overlay or
            // the app view; otherwise steps slow down to every two seconds.
            if (overlaySystem.isActive() || view != null) {
                delay = updateTimeout;
            } else {
                delay = IDLE_UPDATE_TIME;
            }

            if (view != null) {
                view.callRepaint();
            }

            if (overlaySystem.isActive()) {
                overlaySystem.update(core.getCurrentAnimation());
                overlaySystem.callRepaint();
            }
            update(delta);
        } while (delay - (System.currentTimeMillis() - lastUpdateTime) < 5);

        scheduleNextUpdate(delay);
    }

    /**
     * Runs one step per alarm. The overlay state is sampled before the step, so an overlay
     * switched on during this step moves the service back to Handler ticks; in every other case
     * the next alarm is armed.
     */
    private void tickPassive() {
        long delta = System.currentTimeMillis() - lastUpdateTime;
        lastUpdateTime = System.currentTimeMillis();
        if (delta < 0) {
            delta = 0;
        }

        boolean wasOverlayActive = overlaySystem.isActive();

        update(delta);

        core.update(delta / (float) 1000);

        if (!wasOverlayActive && overlaySystem.isActive()) {
            changeUpdateState(true);
        } else {
            scheduleNextUpdate(updateTimeout);
        }
    }

    /**
     * Per-step work shared by both tick paths: it saves trial state and polls every watcher, the
     * alarm manager and the rate prompt; the elapsed time is passed only to the tamagochi watcher.
     */
    private void update(float millis) {
        Context context = getApplicationContext();
        upgradeManager.saveTrial();
        calendarWatcher.update(context);
        smsWatcher.update(context);
        callWatcher.update(context);
        tamagochiWatcher.update(core, millis);
        com.norlaren.android.advisor.alarms.AlarmManager.getInstance().update(lastUpdateTime, core);
        rateItManager.update();
    }

    /**
     * Completes a deferred single tap: once a tick runs after the double-tap deadline without a
     * second tap, the tap fires at the stored position. For example, a tap at t=1000 sets the
     * deadline to 1200, and a tick at 1250 delivers it.
     */
    private void updateTouches() {
        if (tapTime == 0) {
            return; //Single tap not detected, double tap is irrelevant.
        }
        if (lastUpdateTime > tapTime) {
            core.onTap(coords.x, coords.y, tapDoHitTest);
            tapTime = 0;
        }
    }

    /**
     * Draw current engine representation onto canvas.
     *
     * @param canvas    Canvas being drawn.
     */
    public void draw(Canvas canvas, boolean isPartial, boolean forceDraw) {
        // While the overlay is active it does its own drawing, so the view skips Core drawing
        // unless forceDraw is set.
        if (!overlaySystem.isActive() || forceDraw) {
            core.draw(canvas, paint, isPartial);
        }
    }

    /**
     * Builds gestures from the stream of single-pointer events. ACTION_DOWN records the start
     * point; ACTION_MOVE marks a swipe once the distance from it passes the scaled threshold;
     * ACTION_UP ends a swipe or handles taps. Every event is reported as consumed.
     */
    public boolean onTouch(MotionEvent event, boolean hitTest) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            event.getPointerCoords(0, pointerPress);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (!isPointerMoved) {
                event.getPointerCoords(0, coords);
                float x = coords.x - pointerPress.x;
                float y = coords.y - pointerPress.y;
                if (Math.sqrt(x * x + y * y) > SWIPE_DELTA * BitmapLoader.getScale()) {
                    isPointerMoved = true;
                }
            }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            event.getPointerCoords(0, coords);
            tapDoHitTest = hitTest;
            // A swipe sends the Swipe trigger to Core and resets the flag, and no tap is recorded
            // for that gesture.
            if (isPointerMoved) {
                isPointerMoved = false;
                core.onEvent(StateSwitchTrigger.Swipe, 0);
                return true;
            }
            // With double tap disabled, a tap fires at once. Otherwise the first tap only starts a
            // 200 ms window, and a second ACTION_UP before the deadline becomes a double tap. An
            // ACTION_UP after the deadline but before the next tick does nothing, and
            // updateTouches then delivers the pending single tap.
            if (tapTime == 0) {
                if (!core.isDoubleTapEnabled()) {
                    core.onTap(coords.x, coords.y, hitTest);
                } else {
                    tapTime = System.currentTimeMillis() + DOUBLE_TAP_TIME;
                }
            } else if (System.currentTimeMillis() < tapTime) {
                core.onDoubleTap(coords.x, coords.y, hitTest);
                tapTime = 0;
            }
        }
        return true;
    }

    public void setView(AdvisorView view) {
        this.view = view;
    }

    /**
     * Overlay change detected - update main thread timeouts and invalidate view if needed.
     *
     * @param active Whether overlay is enabled.
     */
    public boolean updateOverlayState(boolean active, Positionable layer, boolean restart) {
        // Returns false only when the overlay was just shown in passive mode; in every other case
        // it returns true. With the state unchanged, restart re-shows an active overlay.
        if (active == overlaySystem.isActive()) {
            if (active && restart) {
                overlaySystem.hide();
                overlaySystem.show();
            }
            return true;
        }
        refreshDisplaySize();
        if (active) {
            overlaySystem.show();
            if (!isActiveUpdate) {
                return false; //Screen turned off
            }
        } else {
            // Cached bitmaps are released when the overlay hides.
            BitmapLoader.releaseCache();
            overlaySystem.hide();
        }
        return true; //Call to Android overlay enabler needed
    }

    /**
     * Play the sound resource from sounds folder.
     *
     * @param name        File name of sound relative to folder. For example, pikachu/cry.ogg
     * @param volume      Volume from 0.0 to 1.0
     * @param forcePlay   Play sound regardless of sound enabled setting
     * @param delaySecods Delay in seconds before sound is played (0 to avoid)
     */
    public void playSound(final String name, final float volume, boolean forcePlay,
                          final float delaySecods) {
        if (!forcePlay && !isSoundEnabled()) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String filename;
                // A localized copy is used only when the cache built for the current locale lists
                // this exact relative name.
                if (localizedSoundFiles != null && localizedSoundFiles.contains(name)) {
                    //Use localized sound.
                    filename = "sounds-" + currentLocale.toLowerCase() + "/" + name;
                } else {
                    filename = "sounds/" + name;
                }
                Log.d(TAG, "Loading sound: " + filename);
                try {
                    AssetFileDescriptor stream = CharacterManager.getInstance(getApplicationContext())
                            .getAssetFileDescriptor(filename);
                    if (stream == null) {
                        Log.e(TAG, "Failed to get stream for " + filename);
                        return;
                    }
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnPreparedListener(mediaPlayerOnPreparedListener);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(stream.getFileDescriptor(), stream.getStartOffset(),
                                stream.getLength());
                    } finally {
                        // The descriptor is closed whether or not setDataSource succeeds.
                        stream.close();
                    }
                    mediaPlayer.setVolume(volume, volume);
                    // A short sound only ducks other audio; the focus is given back on completion.
                    audioManager.requestAudioFocus(audioFocusChangeListener,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The player may have been created before the failure, so it is released here
                    // and the field is cleared.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                }
            }
        }, (long) (delaySecods * 1000));
    }

    /**
     * Sound needs the preference on, the ringer in normal mode, a music volume above zero, and a
     * time outside quiet hours.
     */
    public boolean isSoundEnabled() {
        return enableSounds && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
                && !quietTimeManager.isQuietTime();
    }

    /**
     * @return True if device can vibrate.
     */
    public boolean canVibrate() {
        // Outside quiet time vibration is allowed; during quiet time it is allowed only if
        // vibration is not disabled for that period.
        return !quietTimeManager.isQuietTime() || !quietTimeManager.isDisableVibration();
    }

    public boolean isAppRunning() {
        return view != null;
    }

    public boolean isUserIdle() {
        // The user is treated as idle while ticks are passive (the screen is off) or while the
        // launcher is in front.
        return (!isActiveUpdate || isAtHome());
    }

    public boolean isBlocking() {
        // Any one source blocks the engine: the service disabled, a call, a calendar event, an SMS
        // watcher, or an expired trial.
        return !enabled || callWatcher.isBlocking() || calendarWatcher.isBlocking()
                || smsWatcher.isBlocking() ||
                (upgradeManager != null && upgradeManager.isBlocked());
    }

    public boolean isTrialBlocked() {
        return upgradeManager != null && upgradeManager.isBlocked();
    }

    public int getState() {
        // Combines whether the app view is attached with whether sound would currently play, in
        // the form StateSwitchCondition expects.
        return StateSwitchCondition.pack(view != null, isSoundEnabled());
    }

    public void doEventOnClick(NotificationEvent event) {
        event.doOnClick(getApplicationContext());
    }

    public void sendEvent(Map<String, String> event) {
        tracker.send(event);
    }

    public void sendEvent(String category, String action) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
        tracker.send(builder.build());
        Log.d(TAG, "Sending analytics event: " + category + ":" + action);
    }

    public CallWatcher getCallWatcher() {
        return callWatcher;
    }

    public SMSWatcher getSmsWatcher() {
        return smsWatcher;
    }

    public RateItManager getRateItManager() {
        return rateItManager;
    }

    public TamagochiWatcher getTamagochiWatcher() {
        return tamagochiWatcher;
    }

    // Need interface here to separate dependencies
    public StateHandler getStateHandler() {
        return core;
    }

    /**
     * Returns current locale, or null if it is not yet initialized.
     */
    public String getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Screen off moves ticks to exact alarms and tells the call watcher; screen on moves them back
     * to the Handler.
     */
    public void onScreenStateChanged(boolean isScreenOn) {
        if (!isScreenOn) {
            callWatcher.onScreenOff();
        }
        changeUpdateState(isScreenOn);
    }

    /**
     * Replaces Core with a fresh one in its initial state and points the three watchers that keep
     * a state handler at it. The tamagochi watcher and the overlay are handed Core on every step,
     * so they follow the new one without rewiring.
     */
    public void reloadCore() {
        if (!isInitialized) {
            return;
        }
        core = new Core(getApplicationContext());
        core.setEngineService(this);
        core.setPriorityComparer(priorityComparer);
        core.setInitialState();
        calendarWatcher.setStateHandler(core);
        smsWatcher.setStateHandler(core);
        callWatcher.setStateHandler(core);
    }

    /**
     * Falls back to true when no launcher was resolved. On API 21 and later it inspects running
     * processes; below 21 it inspects the top task.
     */
    public boolean isAtHome() {
        if (launcherPackage == null) {
            return true; //We failed to find the launcher package, this is not possible usually
        }
        if (Build.VERSION.SDK_INT < 21) {
            return isAtHomePreLollipop();
        } else {
            return isAtHomeLollipop();
        }
    }

    @TargetApi(19)
    private boolean isAtHomeLollipop() {
        try {
            // Reads the processState field of RunningAppProcessInfo through reflection; if the
            // field is missing or inaccessible, the method ends up returning true.
            Field f = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo app : appProcesses) {
                // Only foreground processes with an unknown importance reason are considered, and
                // each must have processState equal to 2 and list the launcher package to count as
                // being at home.
                if (app.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || app.importanceReasonCode != ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    continue;
                }
                int state = f.getInt(app);
                if (state == 2) {
                    for (int i = 0; i < app.pkgList.length; i++) {
                        if (launcherPackage.equals(app.pkgList[i])) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (NoSuchFieldException ignore) {
        } catch (IllegalAccessException ignore) {
        }
        return true;
    }

    private boolean isAtHomePreLollipop() {
        // Compares only the single topmost running task with the launcher package; an empty list
        // means not at home.
        List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(1);
        if (appTask.size() > 0 && launcherPackage.equals(
                appTask.get(0).topActivity.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Tick source for passive mode: each handled alarm runs tickPassive, which arms the next alarm
     * or switches back to active mode, so the alarm chain lasts only while passive ticks continue.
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
     * Re-evaluates time-based state when the user changes the clock or the time zone.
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
     * Handed to bound clients so they can call the running service directly; this works only from
     * within the same process.
     */
    public class EngineBinder extends Binder {

        public EngineService getEngine() {
            return EngineService.this;
        }
    }
}
