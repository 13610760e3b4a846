/*
 * Robolectric tests of the first-start flow: launcher, promotion screen, four advantage pages, the
 * guided setup in TutorialActivity_, then AskTutorial_ and the settings screen. Robolectric only
 * records the activities the app starts, so started pops that queue until it finds the wanted
 * class, builds it and drops the others; next clicks btnNext and lets 300 ms pass. toGuidedSetup
 * walks the launcher path up to the tutorial. The tests then step through it, grant the overlay
 * and runtime permissions, recreate or pause the screen, or deny one permission.
 */
package com.norlaren.android.advisor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OnboardingTest extends Host {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
    }

    /** The next activity started of the given class, skipping others (system screens). */
    private Activity started(Class<? extends Activity> cls) {
        Intent next;
        // Intents for other classes are popped and lost, so a later call cannot find them; when
        // the queue runs out, an AssertionError names the class.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                Activity activity = Robolectric.buildActivity(cls, next).setup().get();
                idle(300);
                return activity;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private void next(Activity activity) {
        ((Button) activity.findViewById(R.id.btnNext)).performClick();
        // 300 ms lets the click's posted work run and the next page or screen settle.
        idle(300);
    }

    /** Launcher, promotion and advantages: the guided setup it hands over to. */
    private TutorialActivity_ toGuidedSetup() {
        launch(app);
        // The engine must be started here; without a queued EngineService intent, startEngine
        // throws.
        startEngine(app);
        Activity promotion = started(PromotionActivity_.class);
        next(promotion);
        Activity advantages = started(ViewPagerActivity_.class);
        ViewPager pager = advantages.findViewById(R.id.viewPager);
        // Four pages, so four Next clicks leave the pager, and the last one starts the tutorial.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) next(advantages);
        return (TutorialActivity_) started(TutorialActivity_.class);
    }

    private String title(Activity tutorial) {
        return ((TextView) tutorial.findViewById(R.id.setupTitle)).getText().toString();
    }

    @Test
    public void firstRunGoesFromTheLauncherThroughTheGuideToTheSettingsScreen() {
        TutorialActivity_ tutorial = toGuidedSetup();
        next(tutorial);                     // opens the accessibility settings
        next(tutorial);                     // on to the overlay permission
        ShadowSettings.setCanDrawOverlays(true);
        next(tutorial);                     // on to the runtime permissions
        // The permissions are granted before the last Next, so that step finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        next(tutorial);

        Activity ask = started(AskTutorial_.class);
        ((Button) ask.findViewById(R.id.btnNo)).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().dismiss();
        idle(100);
        assertTrue(new SharedPrefsManager_(app).setupPerformed().get());
        // The tutorial starts again, then settings; started skips any other intents between them.
        started(TutorialActivity_.class);
        started(SettingsActivity_.class);
    }

    /** The tutorial's pages: a swipe relabels Next, and a recreated screen keeps the pages' text. */
    @Test
    public void tutorialPagesFollowSwipesAndOutliveARecreatedScreen() {
        createEngine(app);
        // Built directly with FIRST_LAUNCH_EXTRA, without going through the launcher.
        Intent intent = new Intent(app, TutorialActivity_.class).putExtra(TutorialActivity_.FIRST_LAUNCH_EXTRA, true);
        ActivityController<TutorialActivity_> tutorial = Robolectric.buildActivity(TutorialActivity_.class, intent).setup();
        ((ViewPager) tutorial.get().findViewById(R.id.viewPager)).setCurrentItem(1);
        idle(300);
        assertEquals(app.getString(R.string.tutorial_btnNext), ((Button) tutorial.get().findViewById(R.id.btnNext)).getText().toString());

        // recreate rebuilds the activity as after a configuration change, and every page child
        // must still show its text.
        tutorial.recreate();
        idle(300);
        ViewPager pager = tutorial.get().findViewById(R.id.viewPager);
        assertTrue(pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertFalse(((TextView) pager.getChildAt(i).findViewById(R.id.tutorialText)).getText().toString().isEmpty());
        }
    }

    /** The guide continued from the settings screen keeps the user's step when they come back to it. */
    @Test
    public void continuedGuideKeepsItsStepAcrossAVisitElsewhere() {
        createEngine(app);
        // The "continue_tutorial" action opens the guide as it is continued from settings.
        Intent intent = new Intent(app, TutorialActivity_.class).setAction("continue_tutorial");
        ActivityController<TutorialActivity_> tutorial = Robolectric.buildActivity(TutorialActivity_.class, intent).setup();
        idle(300);
        // On from the life animations' steps to quiet time.
        for (int i = 0; i < 3; i++) next(tutorial.get());
        String step = title(tutorial.get());
        assertEquals(app.getString(R.string.setup_quiet), step);
        // Leaving and coming back without recreation must leave the step title unchanged.
        tutorial.pause().stop().start().resume();
        idle(300);
        assertEquals(step, title(tutorial.get()));
    }

    @Test
    public void guideAsksForAccessibilityOverlayThenPermissionsAndStaysWhenOneIsDenied() {
        TutorialActivity_ tutorial = toGuidedSetup();
        List<String> titles = new ArrayList<>();
        titles.add(title(tutorial));
        next(tutorial);
        // The first Next starts the system accessibility settings, which are seen only by their
        // action.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        next(tutorial);
        titles.add(title(tutorial));
        ShadowSettings.setCanDrawOverlays(true);
        next(tutorial);
        titles.add(title(tutorial));
        assertEquals(Arrays.asList(app.getString(R.string.settings_accessibility_title),
                app.getString(R.string.setup_overAppsPermission), app.getString(R.string.setup_permissions)), titles);

        next(tutorial);
        // The permissions are requested in one call, which must include the SMS and call-log
        // reads.
        String[] asked = shadowOf(tutorial).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG)));
        // Only the first permission is denied; the others report 0, which is PERMISSION_GRANTED.
        tutorial.onRequestPermissionsResult(12, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0, 0});
        // A denial shows the toast text checked here, and the guide stays on the permissions step.
        assertEquals("Необходимо разрешение на отображение анимаций", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.setup_permissions), title(tutorial));
    }
}
