/*
 * A shared base for the Robolectric tests that acts as the phone. setUpPhone resets the app's
 * static singletons, starts StandInServer and stores its address in the preferences, turns up the
 * media volume, records MediaPlayers and registers a home activity. launch and startNext build the
 * activities that the launcher or the app asked for, and startEngine turns a queued EngineService
 * intent into a running service held in the static engine field. idle, awaitState and watchStates
 * move time forward in 50 ms steps on both the main looper and the wall clock. tearDownPhone runs
 * after every test and destroys the engine and stops the server, since both live in static fields.
 */
package com.norlaren.android.advisor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.service.QuestionnaireService;
import com.norlaren.android.advisor.utils.api.WeatherbitAPI;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does for the app under Robolectric: a home screen, the launcher's start, the
 * activities and the engine service the app asks for, and time passing.
 */
public class Host {

    /**
     * A phone has a home screen (the engine asks for it to tell whether the user is idle) and its
     * media volume up, and plays the sounds it is given; the servers the app names are the
     * stand-in on 127.0.0.1.
     */
    public static void setUpPhone(Application app) {
        // Runs before anything else, so that no singleton left over from an earlier test sees this
        // test's preferences or server.
        newProcess();
        try {
            // The checked IOException is wrapped, so callers do not have to declare it.
            startServer(app);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        recordSounds();
        // Registers the activity with MAIN, HOME and DEFAULT so that a query for the home intent
        // resolves. addActivityIfNotPresent lets setUpPhone run more than once in a JVM.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    /**
     * The app keeps its singletons in static fields, which outlive a Robolectric test: each test
     * starts with them cleared, as a new process would.
     */
    public static void newProcess() {
        // Each pair names a class and one of its static fields. A class or field that does not
        // exist makes the whole setup fail with IllegalStateException.
        String[][] singletons = {
                {"com.norlaren.android.advisor.events.EventBus_", "instance_"},
                {"com.norlaren.android.advisor.alarms.AlarmManager", "instance"},
                {"com.norlaren.android.advisor.upgrade.UpgradeManager", "instance"},
                {"com.norlaren.android.advisor.character.CharacterManager", "instance"},
                {"com.norlaren.android.advisor.utils.NavigationManager_", "instance_"},
                {"com.norlaren.android.advisor.utils.TypefacesManager_", "instance_"},
                {"com.norlaren.android.advisor.service.EngineService", "instance"},
                {"com.norlaren.android.advisor.service.EngineService", "isBound"},
                {"com.norlaren.android.advisor.utils.ActivityHelper", "activityManager"},
        };
        try {
            for (String[] singleton : singletons) {
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                // A primitive boolean field cannot be set to null (Field.set would throw
                // IllegalArgumentException), so it gets Boolean false, and every other field gets
                // null.
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Activity launch(Application app) {
        // Limiting the query to the app's package finds only the app's launcher activity and never
        // the home activity registered above.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken; if the app declares no launcher activity, get(0) throws
        // IndexOutOfBoundsException.
        String name = found.get(0).activityInfo.name;
        System.out.println("launcher: " + name);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // setup() takes the activity through create, start and resume until it is visible,
            // with the launcher intent as its intent.
            Activity a = Robolectric.buildActivity(cls, main).setup().get();
            // Half a second of ticks runs what the activity posted while starting, before it is
            // handed back.
            idle(500);
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Activity startNext(Application app) throws ClassNotFoundException {
        // This pops the oldest recorded start; with none left it returns null, and the next line
        // throws NullPointerException.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        idle(500);
        return a;
    }

    /**
     * The controller of the engine started last, kept so that stopEngine can destroy it; being
     * static, it allows one engine at a time.
     */
    public static ServiceController<EngineService> engine;

    /** Creates the engine service the app asked for, as the system would. */
    public static EngineService startEngine(Application app) {
        Intent service;
        // Started-service intents are consumed in order, and those for other services are dropped,
        // so later calls never see them.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(EngineService.class.getName())) {
                System.out.println("engine started by: " + service);
                // As the system does, create runs before onStartCommand, here with flags 0 and
                // start id 1.
                engine = Robolectric.buildService(EngineService.class, service).create().startCommand(0, 1);
                return engine.get();
            }
        }
        throw new IllegalStateException("EngineService was not started");
    }

    /** The engine as the app's receivers start it: tryCreate, then the system's start and first ticks. */
    public static EngineService createEngine(Application app) {
        // tryCreate has to queue a start of EngineService; if it does not, startEngine throws
        // IllegalStateException.
        EngineService.tryCreate(app);
        EngineService engine = startEngine(app);
        idle(300);
        return engine;
    }

    /** Destroys the engine, so that the next test can start one. */
    public static void stopEngine() {
        // The field is cleared too, so a second call does nothing.
        if (engine != null) engine.destroy();
        engine = null;
    }

    /** Each test ends with the engine and the stand-in server stopped. */
    @After
    public void tearDownPhone() {
        stopEngine();
        stopServer();
    }

    /** The character's states seen while the engine ticks for the given time, each change once. */
    public static List<String> watchStates(EngineService engine, long ms) {
        List<String> seen = new ArrayList<>();
        // Samples once before each 50 ms step, 400 samples for 20000 ms, so a state held for less
        // than a step can be missed.
        for (long t = 0; t < ms; t += 50) {
            String state = engine.getCore().getCurrentAnimationState().getName();
            // Only repeats that follow each other collapse: the samples idle, tap, tap, idle give
            // the list idle, tap, idle.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) seen.add(state);
            idle(50);
        }
        return seen;
    }

    /**
     * Lets time pass: the main looper's clock and, since the engine measures its ticks with
     * System.currentTimeMillis, the real one.
     */
    public static void idle(long ms) {
        // Steps are 50 ms each and round up: idle(120) advances 150 ms in three steps, and idle(0)
        // advances nothing.
        for (long t = 0; t < ms; t += 50) {
            // Runs every main-looper task that falls due in the next 50 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep keeps wall-clock time in step with looper time, so each step also
                // costs 50 ms of real time.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }


    /** Lets the engine tick until its character enters the state, or fails after the time given. */
    public static void awaitState(EngineService engine, String state, long ms) {
        // Twice the time asked for: a loaded machine ticks late.
        for (long t = 0; t < 2 * ms; t += 50) {
            // The check comes before each step, so a state that is already reached returns at
            // once; with 3000 ms there are at most 120 checks.
            if (state.equals(engine.getCore().getCurrentAnimationState().getName())) return;
            idle(50);
        }
        // It throws AssertionError, so JUnit reports a test failure that names the state the
        // character was left in.
        throw new AssertionError("state " + state + " not reached; now " + engine.getCore().getCurrentAnimationState().getName());
    }

    /** The engine's overlay window, when it is shown. */
    public static View overlay(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Returns the first OverlayView that was added, or null when the engine has shown
            // none; callers assert on the result.
            if (v instanceof OverlayView) return v;
        }
        return null;
    }

    /**
     * Shadows of all MediaPlayers created since recordSounds, in creation order; nothing in this
     * class empties it.
     */
    public static final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    /** Every player the app creates is kept in sounds, and plays whatever it is given. */
    public static void recordSounds() {
        // Every data source gets a duration of 300 ms and a preparation delay of 0, so each sound
        // prepares at once and ends 300 ms later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The listener only appends, so sounds grows with each player the app creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    public static StandInServer server;

    /**
     * Starts the stand-in server on a copy of its data (stubs/server-data) and points the app's
     * address settings at it.
     */
    public static StandInServer startServer(Application app) throws java.io.IOException {
        // Any earlier server is stopped first, so calling this twice does not leave one running.
        stopServer();
        // A new temporary directory keeps the server's writes out of stubs/server-data. If that
        // folder is missing, listFiles returns null and the loop throws NullPointerException, and
        // only its top level is copied, so a subfolder becomes an empty folder.
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("server-data");
        for (java.io.File file : new java.io.File("stubs/server-data").listFiles()) {
            java.nio.file.Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        server = new StandInServer(data.toFile());
        // The questionnaire setting takes the address without its last character, so an address
        // that ends in "/" is stored without it.
        String address = server.start();
        // commit writes at once, before any activity reads these preferences, whereas apply could
        // still be pending.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(CharacterManager.PREF_STORE_URL, address)
                .putString(QuestionnaireService.PREF_SERVER_URL, address.substring(0, address.length() - 1))
                .putString(WeatherbitAPI.PREF_BASE_URL, address)
                .commit();
        return server;
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /**
     * A content provider answering every query with the rows the test gives its authority, as the
     * phone's calendar, call log and SMS providers would.
     */
    public static class Rows extends ContentProvider {
        /**
         * Maps each authority to its table, with the column names in row 0 and the data after
         * them; being static, a table stays until it is replaced.
         */
        public static final Map<String, Object[][]> rows = new HashMap<>();

        /** The columns, then the rows. */
        public static void set(String authority, String[] columns, Object[]... values) {
            // set("a", {"_id","title"}, {1,"x"}, {2,"y"}) stores a three-entry table: the columns,
            // then two rows.
            Object[][] table = new Object[values.length + 1][];
            table[0] = columns;
            System.arraycopy(values, 0, table, 1, values.length);
            rows.put(authority, table);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored: each query returns all rows of its
            // authority in order, and an unknown authority returns null.
            Object[][] table = rows.get(uri.getAuthority());
            if (table == null) return null;
            MatrixCursor cursor = new MatrixCursor((String[]) table[0]);
            for (int i = 1; i < table.length; i++) cursor.addRow(table[i]);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
