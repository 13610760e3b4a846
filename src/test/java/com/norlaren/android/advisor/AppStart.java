/*
 * Runs the app through a first start under Robolectric and prints what appears, asserting nothing.
 * start calls setUpPhone, launches the launcher activity and the first-run screen it opens, then
 * stores the setup flag and launches again to reach settings and start the engine service. It then
 * sends tap, double tap and swipe to the engine's core, waiting with awaitState for each state and
 * for idle between them, and finally clicks the game preference. show and showOverlay print the
 * visible texts and write a PNG of each screen through save. Every wait goes through Host.idle,
 * which advances the main looper and the wall clock together.
 */
package com.norlaren.android.advisor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test): starts the app as a phone does, prints what each
 * screen and the overlay show and saves a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart extends Host {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setUpPhone runs first because it clears the static singletons and writes the server
        // addresses before any activity reads preferences.
        setUpPhone(app);
        System.out.println("== A fresh install: the launcher hands over to the first-run screens");
        launch(app);
        // startNext builds whatever activity the launcher activity asked to start, so the
        // first-run screen is taken from the intents it queued.
        show("first run", startNext(app));
        // The queue is emptied so that the first-run intents left in it are not mixed with those
        // the second launch records.
        shadowOf(app).clearNextStartedActivities();

        System.out.println("== Setup performed: the settings screen and the engine");
        // With the setup flag stored, the second launch yields the settings activity, which is
        // kept for the preference click at the end.
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        Activity settings = launch(app);
        show("settings", settings);
        // startEngine creates the EngineService from the intent the launch queued, and throws
        // IllegalStateException if the launch queued none.
        EngineService engine = startEngine(app);
        // The shadow keeps the notification the service passed to startForeground; if there is
        // none, the next line fails with a NullPointerException.
        Notification notification = shadowOf(engine).getLastForegroundNotification();
        System.out.println("engine notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        // Half a second of ticks lets the character settle before its state is printed.
        idle(500);
        System.out.println("character: " + state(engine));

        // Calling the core directly skips the overlay's touch handling; the state changes on a
        // later tick, which is why awaitState follows.
        engine.getCore().onTap(0, 0, false);
        awaitState(engine, "tap", 3000);
        // playing reports the newest MediaPlayer created, which is not always the one for this
        // tap's sound.
        System.out.println("a tap: " + state(engine) + ", its sound " + engine.getCore().getCurrentAnimationState().getSoundPath() + ": " + playing());
        // The screenshot is taken while the character is still in the tap state.
        showOverlay(app, "overlay tap");
        // Each gesture waits for idle first, so the next trigger starts from the resting state;
        // awaitState gives up after 6 s, twice the 3000 ms passed.
        awaitState(engine, "idle", 3000);
        engine.getCore().onDoubleTap(0, 0, false);
        awaitState(engine, "dtap", 3000);
        System.out.println("a double tap: " + state(engine));
        awaitState(engine, "idle", 3000);
        engine.getCore().onEvent(com.norlaren.android.advisor.states.StateSwitchTrigger.Swipe, 0);
        awaitState(engine, "swipe", 3000);
        System.out.println("a swipe: " + state(engine));
        awaitState(engine, "idle", 3000);

        System.out.println("== Settings: the game entry");
        // The cast assumes that the settings activity's first fragment is its
        // PreferenceFragmentCompat; any other fragment in first place throws ClassCastException.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings)
                .getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference("game").performClick();
        awaitState(engine, "game_start", 3000);
        System.out.println("game: " + state(engine));
        showOverlay(app, "overlay game");
    }

    /**
     * Reads the name of the current animation state from the engine's core; every wait and
     * printout in this class compares against that name.
     */
    static String state(EngineService engine) {
        return engine.getCore().getCurrentAnimationState().getName();
    }

    static String playing() {
        // sounds keeps every player created since recordSounds and is never cleared here, so its
        // last entry is the most recently created player.
        return sounds.isEmpty() ? "no MediaPlayer" : "MediaPlayer " + sounds.get(sounds.size() - 1).getState();
    }

    static void show(String name, Activity activity) throws Exception {
        // The decor view is the root of the whole window, so both the text dump and the image
        // cover everything the window shows.
        View root = activity.getWindow().getDecorView();
        System.out.println("-- " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root, "  ");
        save(name, root);
    }

    /**
     * Only views added through the WindowManager and of type OverlayView are saved. If no overlay
     * is attached, nothing is printed or written, and several overlays would all be saved under
     * the same file name.
     */
    static void showOverlay(Application app, String name) throws Exception {
        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof OverlayView) {
                System.out.println("-- " + name + ": the overlay window is shown");
                save(name, v);
            }
        }
    }

    /**
     * Depth first: a view that is not VISIBLE is skipped together with its whole subtree. Buttons
     * are TextViews and print too, while empty texts are left out. The indent passed on never
     * grows, so the output is flat.
     */
    static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    static void save(String name, View v) throws Exception {
        // A view that was never laid out gets 1080×1920 px, which is the 360×640 dp screen of the
        // @Config qualifiers at xxhdpi's factor of 3.
        int w = v.getWidth() > 0 ? v.getWidth() : 1080, h = v.getHeight() > 0 ? v.getHeight() : 1920;
        // Only a zero width triggers measure and layout; a laid-out view is drawn at its own size.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so it is filled with opaque white and
        // transparent parts of the view show as white in the PNG.
        bitmap.eraseColor(0xFFFFFFFF);
        v.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Spaces become underscores: "overlay tap" is written to target/screens/overlay_tap.png,
        // relative to the working directory.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name.replace(' ', '_') + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
