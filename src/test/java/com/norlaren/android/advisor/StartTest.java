/*
 * Robolectric tests of the running engine. Before each test, setup is marked done and quiet time
 * is switched off, then the app is launched, the EngineService started and 300 ms passed. Tests
 * move the character either through its core or through touches on the overlay view, and wait for
 * state names with awaitState or collect them with watchStates. They check that the overlay draws
 * pixels, that gestures reach their states and take ducking audio focus, that queued notification
 * events play by priority, that an alarm broadcast adds no second tick, and which animation class
 * each state loads.
 */
package com.norlaren.android.advisor;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.norlaren.android.advisor.animations.AnimationBase;
import com.norlaren.android.advisor.animations.AnimationLayers;
import com.norlaren.android.advisor.animations.AnimationSimple;
import com.norlaren.android.advisor.animations.MovingAnimation;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest extends Host {
    private Application app;
    private EngineService engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        // The setup flag is stored before launch, so the launch takes the path for an app that is
        // already set up, as in AppStart.
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        // Quiet time (on by default, at night) would mute the tap's bark.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quiet_enabled", false).commit();
        launch(app);
        // startEngine consumes the service intent that the launch queued; after 300 ms the first
        // test expects the character to be idle.
        engine = startEngine(app);
        idle(300);
    }

    @Test
    public void launcherStartsEngineWhoseOverlayDrawsTheCharacter() {
        assertEquals("idle", engine.getCore().getCurrentAnimationState().getName());
        // The trigger is sent straight to the core, so the test does not wait for the random
        // timer.
        engine.getCore().onEvent(StateSwitchTrigger.RandomTimer, 0);
        awaitState(engine, "random", 3000);

        View overlay = overlay(app);
        assertNotNull(overlay);
        // 1080×1920 px is the 360×640 dp screen of @Config at xxhdpi; the overlay is laid out at
        // that size without being measured.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        overlay.layout(0, 0, 1080, 1920);
        overlay.draw(new Canvas(bitmap));
        int drawn = 0;
        // Samples every 8th pixel along both axes, 135 × 240 = 32,400 points. The bitmap starts as
        // 0, so any point the overlay drew on, except pure transparent black, counts toward the
        // 50.
        for (int y = 0; y < 1920; y += 8) {
            for (int x = 0; x < 1080; x += 8) {
                if (bitmap.getPixel(x, y) != 0) drawn++;
            }
        }
        assertTrue("pixels drawn: " + drawn, drawn > 50);
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, and without any idle between calls every touch
        // carries the same time.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event passes through the overlay's own touch handling, unlike the direct core calls
        // in AppStart.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapDoubleTapAndSwipeOnTheOverlayReachTheirTransitions() {
        engine.getCore().onEvent(StateSwitchTrigger.RandomTimer, 0);
        awaitState(engine, "random", 3000);
        View overlay = overlay(app);
        touch(overlay, MotionEvent.ACTION_DOWN, 500, 1500);
        touch(overlay, MotionEvent.ACTION_UP, 500, 1500);
        awaitState(engine, "tap", 3000);
        // The bark only ducks other audio, and gives the focus back once it has played
        // (waited for up to 6 s: a loaded machine plays it late).
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE));
        // Polls up to 6000 ms in 50 ms steps until some focus listener is abandoned. The loop ends
        // quietly when time runs out, and the assertion below then fails.
        for (int t = 0; t < 6000 && audio.getLastAbandonedAudioFocusListener() == null; t += 50) idle(50);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        assertNotNull(audio.getLastAbandonedAudioFocusListener());

        // Two down/up pairs with no time between them, so they arrive as a double tap.
        touch(overlay, MotionEvent.ACTION_DOWN, 500, 1500);
        touch(overlay, MotionEvent.ACTION_UP, 500, 1500);
        touch(overlay, MotionEvent.ACTION_DOWN, 500, 1500);
        touch(overlay, MotionEvent.ACTION_UP, 500, 1500);
        awaitState(engine, "dtap", 3000);

        // The finger moves 800 px to the right, from x 100 to 900, in one move event, which the
        // overlay must read as a swipe.
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 1500);
        touch(overlay, MotionEvent.ACTION_MOVE, 900, 1500);
        touch(overlay, MotionEvent.ACTION_UP, 900, 1500);
        awaitState(engine, "swipe", 3000);
    }

    @Test
    public void queuePicksTheHigherPriorityEventAndRethrowsItCountTimes() {
        NotificationEventPool pool = NotificationEventPool.getInstance();
        // The calendar event is queued first and the alarm second; the alarm's count of 2 is the
        // number of times it is shown again.
        engine.getCore().onEvent(pool.acquire().update(StateSwitchTrigger.Calendar, 0, 0), 0);
        engine.getCore().onEvent(pool.acquire().update(StateSwitchTrigger.Alarm, 0, 2), 0);
        // 20 s of ticks leaves time for all four showings; the assertion below keeps only the
        // alarm and announce names.
        List<String> seen = watchStates(engine, 20000);

        // By default an alarm ranks above a calendar event; it is shown 1 + 2 times, then the
        // calendar event once.
        assertEquals(Arrays.asList("alarm", "alarm", "alarm", "announce"),
                Arrays.asList(seen.stream().filter(s -> s.equals("alarm") || s.equals("announce")).toArray()));
        assertEquals(3, Collections.frequency(seen, "alarm"));
    }

    /** The wake-up alarm armed at start fires while the screen is on: one chain of ticks goes on. */
    @Test
    public void passiveAlarmWhileTheHandlerTicksAddsNoSecondTick() throws Exception {
        // The broadcast runs the app's scheduled-alarm path, and 100 ms lets its receiver finish
        // before the queue is read.
        app.sendBroadcast(new Intent("com.norlaren.advisor.SCHEDULED_ALARM"));
        idle(100);
        // runnable is the engine's private tick Runnable, read through reflection so that its
        // instance can be matched in the queue.
        java.lang.reflect.Field runnable = EngineService.class.getDeclaredField("runnable");
        runnable.setAccessible(true);
        java.lang.reflect.Field messages = MessageQueue.class.getDeclaredField("mMessages");
        java.lang.reflect.Field next = Message.class.getDeclaredField("next");
        messages.setAccessible(true);
        next.setAccessible(true);
        int ticks = 0;
        // Walks the pending messages of the main looper by following mMessages and Message.next.
        // Two matches would mean two tick chains running side by side.
        for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getCallback() == runnable.get(engine)) ticks++;
        }
        assertEquals(1, ticks);
    }

    @Test
    public void animationFormatsLoadFromTheCharacter() {
        assertTrue(AnimationBase.loadAnimation(app, "idle", false) instanceof AnimationSimple);
        assertTrue(AnimationBase.loadAnimation(app, "swipe", false) instanceof MovingAnimation);
        assertTrue(AnimationBase.loadAnimation(app, "random", false) instanceof AnimationLayers);
    }
}
