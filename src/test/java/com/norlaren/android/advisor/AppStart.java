package com.norlaren.android.advisor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        installHome(app);
        System.out.println("== Fresh install");
        Activity launcher = launch(app);
        Activity next = startNext(app);
        show("first run", next);

        System.out.println("== Setup performed");
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
        launcher = launch(app);
        show("settings", launcher);
        EngineService engine = startEngine(app);
        idle(3000);
        System.out.println("engine state: " + engine.getCore().getCurrentAnimationState().getName());
        engine.getStateHandler().onEvent(com.norlaren.android.advisor.states.StateSwitchTrigger.Tap, 0);
        idle(1500);
        System.out.println("after a tap: " + engine.getCore().getCurrentAnimationState().getName());
        showOverlay(app, "overlay");
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("-- " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root, "  ");
        save(name, root);
    }

    static void showOverlay(Application app, String name) throws Exception {
        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof OverlayView) {
                System.out.println("-- " + name + ": " + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight());
                save(name, v);
            }
        }
    }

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
        int w = v.getWidth() > 0 ? v.getWidth() : 1080, h = v.getHeight() > 0 ? v.getHeight() : 1920;
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        v.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name.replace(' ', '_') + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
