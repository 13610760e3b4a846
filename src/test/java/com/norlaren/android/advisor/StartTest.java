package com.norlaren.android.advisor;

import android.app.Application;
import android.view.View;
import android.view.WindowManager;

import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest extends Host {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        installHome(app);
        new SharedPrefsManager_(app).edit().setupPerformed().put(true).apply();
    }

    @Test
    public void launcherStartsEngineWhoseOverlayShowsTheCharacter() {
        launch(app);
        EngineService engine = startEngine(app);
        idle(1000);
        assertEquals("idle", engine.getCore().getCurrentAnimationState().getName());

        engine.getCore().onTap(0, 0, false);
        awaitState(engine, "tap", 3000);
        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        boolean overlayShown = false;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            overlayShown |= v instanceof OverlayView;
        }
        assertTrue(overlayShown);
    }
}
