/*
 * Shows the advisor as a full-screen transparent system overlay over other apps, with extra
 * windows for two animations. show reads the engine's current animation state. For sleep or eat
 * starts it hides when upgrades are blocked; otherwise it adds the overlay window, plus a sliding
 * text panel for dog_pull or two half-screen touch windows for game_3. One touch listener serves
 * every window, and during game_3 it records the user's heads-or-tails guess and advances the
 * engine. hide either settles that coin game with a random outcome or removes the windows.
 */
package com.norlaren.android.advisor;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norlaren.android.advisor.animations.Positionable;
import com.norlaren.android.advisor.service.AlarmBroadcastReceiver;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.AnimationState;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

/**
 * System responsible for alternative advisor view as an overlay on system screen
 */
public class OverlaySystem implements AdvisorView {

    private static final String TAG = "OverlaySystem";

    /**
     * Set true at the end of a successful show and false once hide reaches its removal step.
     */
    private boolean isActive;
    private EngineService engineService;
    private WindowManager windowManager;
    private OverlayView overlay;
    private View dogPullItem;
    private View gameFirstHalf;
    private View gameSecondHalf;
    /**
     * Animation state captured by the last show that passed the upgrade check; hide uses it to
     * decide whether a coin game is ending.
     */
    private AnimationState lastState;
    /**
     * The user's guess from the game_3 touch: true for heads, false for tails.
     */
    private boolean gameIsHeads;
    /**
     * True once a guess has been recorded. It blocks further guesses, and together with lastState
     * it makes the next hide settle the game.
     */
    private boolean gameResultsCalled = false;




    public OverlaySystem(EngineService engineService) {
        this.engineService = engineService;
        windowManager = (WindowManager) engineService.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        overlay = new OverlayView(engineService.getApplicationContext(), engineService);
        // Focus, clicks and the drawing cache are all turned off for the overlay. Touches are
        // still observed through the OnTouchListener set in show, which returns false.
        overlay.setDrawingCacheEnabled(false);
        overlay.setFocusable(false);
        overlay.setClickable(false);
        overlay.setFocusableInTouchMode(false);
        // The two halves of the coin game's flip screen.
        gameFirstHalf = new View(engineService.getApplicationContext());
        gameSecondHalf = new View(engineService.getApplicationContext());
    }

    @Override
    public void callRepaint() {
        overlay.invalidate();
    }

    @Override
    public void update(Positionable positionable) {
        overlay.updateAnimation(positionable, windowManager);
    }

    public void show(Positionable positionable) {
        // States are matched by name here and in the touch listener, so renaming an animation
        // state changes which branch runs.
        String animName = engineService.getCore().getCurrentAnimationState().getName();
        // Sleep and eat starts are not shown while UpgradeManager reports the user as blocked; the
        // overlay is hidden instead.
        if ((animName.equals("sleep_start") || animName.equals("eat_start"))&&
                UpgradeManager.getInstance(engineService.getApplicationContext(), (AdvisorApplication) engineService.getApplication()).isBlocked()){
            hide();
            return;
        }
        // Recorded before the window is added, so hide sees it even when addView fails below.
        lastState = engineService.getCore().getCurrentAnimationState();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        // From API 26 an app overlay must use TYPE_APPLICATION_OVERLAY, so the earlier params are
        // replaced with the same size and flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
        }
        // Zero turns off the window's enter and exit animations.
        params.windowAnimations = 0;
        try {
            // addView throws without the overlay permission or when the view is already attached.
            // The catch then calls hide and returns before isActive is set.
            windowManager.addView(overlay,params);
        } catch (Exception ex) {
            hide();
            return;
        }
        // Analytics are logged only once the main window has been added.
        logEvents(this.overlay.getContext());
        if (animName.equals("dog_pull")) {
            // additional dog of text is shown
            // Same window type as the main overlay, which API 26 and later require.
            WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    (int) Math.round(windowManager.getDefaultDisplay().getWidth()/1.9),
                    WindowManager.LayoutParams.MATCH_PARENT,
                    params.type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            // The panel is round(displayWidth / 1.9) wide, for example 568 px on a 1080 px
            // display, and sits against the start edge.
            params2.gravity = Gravity.START;
            dogPullItem = View.inflate(overlay.getContext(), R.layout.dog_pull_item, null);
            windowManager.addView(dogPullItem, params2);

            // Slides in from one panel width off the start edge over 900 ms: for a 568 px panel,
            // translationX goes from -568 to 0.
            ObjectAnimator anim = ObjectAnimator.ofFloat(dogPullItem, "translationX", -params2.width*1f,0f);
            anim.setDuration(900);
            anim.start();
            ((TextView) dogPullItem.findViewById(R.id.dog_pull_item_text)).setText(AlarmBroadcastReceiver.Companion.getLastReceivedText());

        } else if (animName.equals("game_3")) {
            // view on runtime is added for listening user's input
            // two view are needed in order to transparentize the center of the screen

            // Same window type as the main overlay, which API 26 and later require.
            WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                    windowManager.getDefaultDisplay().getWidth()/2,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    params.type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            // Each half is displayWidth / 2 wide, for example 540 px on a 1080 px display. The
            // same params object is reused for both halves, with its gravity switched between the
            // two addView calls to place one at the start and one at the end.
            params2.gravity = Gravity.START | Gravity.TOP;
            windowManager.addView(this.gameFirstHalf, params2);
            params2.gravity = Gravity.END | Gravity.TOP;
            windowManager.addView(this.gameSecondHalf, params2);
            // Both halves use the overlay's listener, so a tap on either one is judged by its raw
            // x.
            gameFirstHalf.setOnTouchListener(clickListener);
            gameSecondHalf.setOnTouchListener(clickListener);
        }

        // Set on every successful show; the listener returns false, so it observes touches rather
        // than consuming them.
        overlay.setOnTouchListener(clickListener);
        Log.d(TAG, "Showing overlay");

        this.isActive = true;

    }

    public void hide() {
        // Taken instead of removing windows when the last shown state's name contains game_1 and a
        // guess exists.
        if (this.lastState !=null && this.lastState.getName().contains("game_1") && gameResultsCalled) {
            // True means the coin landed on the guessed side. A heads guess leads to GameWinHeads
            // or GameLooseTails; a tails guess leads to GameWinTails or GameLooseHeads.
            boolean gameResult = new Random().nextBoolean();
            // If result of the coin game is the same as user predicted
            if(gameResult && gameIsHeads){
                engineService.getCore().setState(StateSwitchTrigger.GameWinHeads, null);
            }
            // If result of the coin game is different from user prediction
            else if(!gameResult && gameIsHeads){
                engineService.getCore().setState(StateSwitchTrigger.GameLooseTails, null);
            }
            else if(gameResult && !gameIsHeads){
                engineService.getCore().setState(StateSwitchTrigger.GameWinTails, null);
            }
            else if(!gameResult && !gameIsHeads){
                engineService.getCore().setState(StateSwitchTrigger.GameLooseHeads, null);
            }
            // Clearing both makes the next hide remove the windows. Returning here leaves the
            // overlay attached and isActive true.
            this.lastState = null;
            this.gameResultsCalled = false;
            return;
        }
        try {
            // removeView throws for a view that is not attached; the exception is swallowed and
            // isActive is still cleared.
            windowManager.removeView(overlay);
            windowManager.removeView(dogPullItem);
            windowManager.removeView(gameFirstHalf);
            windowManager.removeView(gameSecondHalf);
        } catch (Exception e) {
            // ignore
        }
        Log.d(TAG, "Hiding overlay");
        this.isActive = false;
    }

    private View.OnTouchListener clickListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read on every event, so the guess branch follows the engine's state at the moment of
            // the touch.
            AnimationState animationState = engineService.getCore().getCurrentAnimationState();
            // Each time the flipping coins animation plays, the screen is divided in half
            // and each half is listening for clicks from the user
            if(event.getAction() == MotionEvent.ACTION_UP &&
                    animationState.getName().equals("game_3") && !gameResultsCalled){
                // A touch left of the screen centre guesses heads, otherwise tails. On a 1080 px
                // screen, x < 540 means heads. The raw x is on the screen, whichever half got it.
                if(event.getRawX() < windowManager.getDefaultDisplay().getWidth()/2){
                    gameIsHeads = true;
                }else{
                    gameIsHeads = false;
                }
                // When we know what the user predicted, we go to the second stage of the flipping coin animation
                engineService.getCore().setState(StateSwitchTrigger.GameMiddle,null);
                // Only the first ACTION_UP during game_3 counts as a guess, until hide clears this
                // flag.
                gameResultsCalled = true;

            }
            // Every touch, whether or not it was a guess, is passed to the engine with false as
            // the second argument.
            engineService.onTouch(event, false);
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // receives it.
            return false;
        }
    };
    public boolean isActive() {
        return isActive;
    }

    private void logEvents(Context context){
        try {
            // The generic animation_shown event is logged first, then one of three user-status
            // events.
            FirebaseAnalytics.getInstance(context).logEvent("animation_shown", null);
            boolean isLimited = engineService.isUpgradeManagerBlocked();
            boolean isBought = engineService.getLastUpgradeManagerState() == 2;
            String event;
            // Blocked users get the blocked event. Otherwise the event is trial, unless the last
            // upgrade state equals 2, in which case it is bought.
            if(isLimited){
                event = "blocked_user_animation_shown";
            }else {
                if(!isLimited && !isBought) {
                    event = "trial_user_animation_shown";
                }else{
                    event = "bought_user_animation_shown";
                }
            }
            FirebaseAnalytics.getInstance(context).logEvent(event, null);
        }catch (Exception e){
            // Analytics errors must not stop the overlay from showing, so they are reported to
            // Crashlytics as a new Throwable carrying only the message.
            Crashlytics.getInstance().core.logException(new Throwable("firebase analytics error" + e.getMessage()));
        }
    }
}
