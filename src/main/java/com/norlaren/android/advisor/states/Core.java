package com.norlaren.android.advisor.states;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;

import com.norlaren.android.advisor.animations.AnimationBase;
import com.norlaren.android.advisor.animations.AnimationSimple;
import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.upgrade.BlockManager;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.PriorityComparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Controlls states, triggers, events.
 */
public class Core implements StateHandler {

    /**
     * Countdown in the same units as the update() delta. It starts when the overlay was not ready
     * in onStateSetup, and draw() is skipped while it is positive.
     */
    private static final float SHOW_DELAY = 1.0f;
    private static final String TAG = "Core";
    public static final String PREF_VIBRATION = "pref_vibration";


    /**
     * States parsed from common.xml, keyed by name; a later state with the same name replaces an
     * earlier one.
     */
    private Map<String, AnimationState>   states          = new HashMap<String, AnimationState>();
    private Context                       context;
    private String                        defaultAnimation;
    private AnimationBase                 currentAnimation;
    private AnimationState                currentAnimationState;
    private AnimationState                currentIdleState;
    private NotificationEvent             currentEvent;
    private float                         delayTime       = 0;
    /**
     * Pending switches. Items come from stateChangePool and are released back to it when taken or
     * cleaned up.
     */
    private List<PendingStateChange>      queue           = new ArrayList<PendingStateChange>();
    private PendingStateChangePool        stateChangePool = new PendingStateChangePool(4, 6);
    private EngineService                 engineService;
    private ActionPerformer               actionPerformer;
    private PriorityComparer              priorityComparer;
    /**
     * Milliseconds. The constructor overwrites both timers from attributes given in whole seconds.
     */
    private int                           idleTimer            = 5000;
    private int                           idleTimerRandom      = 3000;
    private Vibrator                      vibrator;
    private boolean                       enableVibration;
    private boolean                       doOnClickReached;


    /**
     * C-tor. Does not set initial state, should be called together with setInitialState.
     * @param   context Context.
     */
    @SuppressWarnings("boxing")
    public Core(Context context) {
        this.context = context;

        // External general and parameter entities are turned off so common.xml cannot pull in
        // outside content. Parsers lacking these features keep their defaults.
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        try {
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Parser does not support these features.
        }
        Element root = null;
        try {
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            root = builder.parse(CharacterManager.getInstance(context).openInputStream("common.xml")).getDocumentElement();
            NodeList nodes = root.getChildNodes();
            // Only direct "state" element children of the root are read; text, comments and other
            // elements are skipped.
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Element.ELEMENT_NODE)
                    continue;
                if (nodes.item(i).getNodeName().equals("state")) {
                    AnimationState s = new AnimationState((Element) nodes.item(i));
                    states.put(s.getName(), s);
                }
            }
        } catch (Exception e) {
            Log.wtf(TAG, e);
        }

        // Attributes are whole seconds, e.g. idleTime="5" gives 5000 ms. A non-numeric value
        // throws NumberFormatException.
        idleTimer       = Integer.parseInt(root.getAttribute("idleTime"))       * 1000;
        idleTimerRandom = Integer.parseInt(root.getAttribute("idleTimeRandom")) * 1000;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Kept until setInitialState consumes it; null afterwards marks the initial state as
        // applied.
        defaultAnimation = root.getAttribute("default");
    }    // Core


    /**
     * Sets initial animation state.
     */
    public void setInitialState() {
        // Makes repeated calls no-ops.
        if (null == defaultAnimation) {
            return;                         // Already set!
        }

        setState(StateSwitchTrigger.Initial, states.get(defaultAnimation), null);
        this.defaultAnimation = null;
    }    // setInitialState


    /**
     * Checks is there any state transitions for consumed trigger exist. If so - switch to new one.
     * Calls rethrow logic.
     * @param trigger   Trigger to check.
     * @param ev        Origination event or null if event is thrown manually.
     */
    public void setState(StateSwitchTrigger trigger, NotificationEvent ev) {
        // The idle marker is the fallback target. With no matching transition, or before any state
        // is set, the switch goes to the last idle state.
        String newState = StateSwitch.IDLESTATE_MARKER;
        if (null != this.currentAnimationState) {
            // States that override idle transitions match on the held event's trigger instead of
            // the one passed in.
            if (this.currentAnimationState.isOverrideIdleTransition() && null != currentEvent) {
                trigger = currentEvent.getTrigger();
            }

            // Sound counts as enabled only if both the service and the event allow it. A
            // sound-always event depends only on its volume exceeding 0.1.
            boolean soundEnabled = engineService.isSoundEnabled() & ((null == ev) ? true : ev.isSound());
            if (null != ev && ev.isSoundAlways()) {
                soundEnabled = (ev.getSoundVolume() > 0.1f);
            }

            // The current state's transitions win; the last idle state supplies transitions for
            // triggers the current state does not handle.
            StateSwitch ss = this.currentAnimationState.getTransition(trigger, StateSwitchCondition.pack(engineService.isAppRunning(), soundEnabled));
            if (null == ss) {
                ss = this.currentIdleState.getTransition(trigger, StateSwitchCondition.pack(engineService.isAppRunning(), soundEnabled));
            }
            if (null != ss) {
                // If we have event specified and not in the notification event animation we should send event manually...
                if (null != ss.getEventCategory() && !this.currentAnimationState.isEventsOnlyFromNotification()) {
                    engineService.sendEvent(ss.getEventCategory(), ss.getEventName());
                }
                newState = ss.getTargetState();
            }
        }

        AnimationState toGoState;
        if (newState.equals(StateSwitch.IDLESTATE_MARKER)) {
            toGoState = this.currentIdleState;
        } else {
            toGoState = this.states.get(newState);
        }

        // A tap while an event is held does one of two things. It replays the event's Notification
        // transition from the chosen state, or it runs the event's click action and drops the
        // event.
        if (null != this.currentAnimationState && null != this.currentEvent && trigger == StateSwitchTrigger.Tap) {
            if (this.currentAnimationState.isTapNotification()) {
                trigger = StateSwitchTrigger.Notification;
                ev = this.currentEvent;

                boolean soundEnabled = engineService.isSoundEnabled() & ((null == ev) ? true : ev.isSound());
                StateSwitch ss = toGoState.getTransition(trigger, StateSwitchCondition.pack(engineService.isAppRunning(), soundEnabled));
                // Target state receives events only from notifications, so send it here.
                if (null != ss && null != ss.getEventCategory() && toGoState.isEventsOnlyFromNotification()) {
                    engineService.sendEvent(ss.getEventCategory(), ss.getEventName());
                }

                // The Notification transition found from toGoState, if it has one, decides the
                // final target, not newState.
                if (null != ss) {
                    toGoState = this.states.get(ss.getTargetState());
                }
            } else if (this.currentAnimationState.isOnClick()) {
                engineService.doEventOnClick(currentEvent);
                ev = null;
            }
        }

        // Reached when a transition names a state absent from common.xml, or when "_IDLE" is
        // picked before any idle state was set.
        if (null == toGoState) {
            throw new IllegalArgumentException("Unknown state: \"" + newState + "\". Current state: " + ((null == this.currentAnimationState)?"n/a":this.currentAnimationState.getName()));
        }

        setState(trigger, toGoState, ev);
    }    // setState


    /**
     * Switches to new animationState and handles delayedQueue.
     * Handles rethrowing.
     * @param   trigger     Trigger to check. Will be notified if rethrowing is needed.
     * @param   state       New state.
     * @param   ev          Event which cause state switch. Could be null/
     */
    private void setState(StateSwitchTrigger trigger, AnimationState state, NotificationEvent ev) {
        // Switching to the state already shown is ignored, so the animation is not reloaded and no
        // rethrow happens.
        AnimationState previousState = this.currentAnimationState;
        if (previousState == state) {
            return;            // No switch, right now we forbid switching to 'fake' states with different content!
        }

        this.currentAnimationState = state;
        // Idle states are remembered as the "_IDLE" target and as the state forced during device
        // blocking.
        if (state.isIdle()) {
            this.currentIdleState = state;
        }

        Log.d(TAG, "State switch to " + state.getName());
        // States that save the event keep the current one unless the device blocks. Otherwise the
        // old event may be requeued and the new one replaces it.
        if (!state.isSaveEvent() || trigger == StateSwitchTrigger.DeviceBlocking) {
            // Rethrowing
            if (null != this.currentEvent && this.currentEvent.isTriggerShouldRethrow(trigger)) {
                // decrease() succeeds while the count was positive before decrementing, e.g. a
                // count of 2 allows two more rethrows. Leaving a no-rethrow state suppresses it.
                boolean rethrow = this.currentEvent.decrease() && ((null == previousState) || !previousState.isNoRethrow());
                if (rethrow) {
                    Log.d(TAG, "Rethrowing event: " + this.currentEvent.getTrigger().toString() + " in " + this.currentEvent.getDelay() + " ms throws remains: " + this.currentEvent.getCount());
                    // Requeued under its repeat trigger after the event's own delay.
                    pushStateChange(this.currentEvent.getRepeatTrigger(), this.currentEvent, this.currentEvent.getDelay());
                }
            }

            this.currentEvent = ev;
        }

        // The previous animation is destroyed before the next one loads.
        if (null != this.currentAnimation) {
            this.currentAnimation.destroy();
        }

        doOnClickReached = false;

        this.currentAnimation = AnimationBase.loadAnimation(this.context, state.getAnimationName(), true);

        // Send event name to animation
        if (this.currentEvent instanceof MessengerNotificationEvent && this.currentAnimation instanceof AnimationSimple) {
            AnimationSimple sa = (AnimationSimple) this.currentAnimation;
            sa.setDynamicBitmapName(((MessengerNotificationEvent) this.currentEvent).getApp().bitmapName);
            sa.setBitmapNewColor(ContextCompat.getColor(context, ((MessengerNotificationEvent) this.currentEvent).getApp().colorRes));
            if (trigger == StateSwitchTrigger.Msg_enter) {
                state.setSoundPath(((MessengerNotificationEvent) this.currentEvent).getApp().soundPath);
            }
        }

        // Clean up pendign queue.
        this.cleanUpQueue();

        onStateSetup(this.currentEvent);
    }    // setState


    /**
     * Removes state switches with trigger before ScheduledEvent and switches with dead events from queue.
     */
    private void cleanUpQueue() {
        // Relies on enum order. Every trigger declared before ScheduledEvent is dropped on each
        // state switch; later ones survive unless their event is dead.
        int timerTriggerId = StateSwitchTrigger.ScheduledEvent.ordinal();
        for (int i = 0; i < this.queue.size(); i++) {
            PendingStateChange cur = this.queue.get(i);
            NotificationEvent ev = cur.getEvent();
            if (cur.getTrigger().ordinal() < timerTriggerId || (null != ev && ev.isDead())) {
                if (null != ev && !(ev instanceof MessengerNotificationEvent)) {
                    // Pooled events go back to NotificationEventPool along with the pooled change;
                    // messenger events are made outside the pool and stay out of it.
                    NotificationEventPool.getInstance().release(ev);
                }
                this.stateChangePool.release(cur);
                this.queue.remove(i);
                // Steps back so the element shifted into slot i is not skipped.
                i--;
            }
        }    // for
    }    // cleanUpQueue


    /**
     * Called each time new state initiaalized and animation created. Phase 1, before overlay reshown.
     * @param   ev  Event to process.
     */
    private void onStateSetup(NotificationEvent ev) {
        // If the overlay is not ready, phase 2 waits SHOW_DELAY in update() and then runs with
        // currentEvent.
        if (engineService.updateOverlayState(currentAnimationState.isDoOverlay(), currentAnimation, currentAnimationState.isReshowOverlay())) {
            onStateSetupPhase2(ev);
        } else {
            this.delayTime = SHOW_DELAY;
        }
    }    // onStateSetup


    /**
     * Called each time new state initiaalized and animation created. Phase 2, executed after overlay is reshown.
     * @param   ev  Event to process.
     */
    private void onStateSetupPhase2(NotificationEvent ev) {
        boolean vibrate = this.currentAnimationState.isVibrate();
        // An event can only veto vibration, never force it.
        if (null != ev && !ev.isVibrate()) {
            vibrate = false;
        }
        if (vibrate && isVibrationOn()) {
            // 150 ms pulse.
            vibrator.vibrate(150);
        }

        String sound = this.currentAnimationState.getSoundPath();
        if (null != sound) {
            // Without an event the sound plays at full volume; an event with sound off gives 0 and
            // nothing plays.
            float volume = 1.0f;
            if (null != ev) {
                volume = ev.getSoundVolume();
                if (!ev.isSound()) {
                    volume = 0.0f;
                }
            }
            if (volume > 0.0f) {
                this.engineService.playSound(sound, volume, (null != ev && ev.isSoundAlways()), this.currentAnimationState.getSoundDelay());
            }
        }
        if (this.currentAnimationState.isEating()) {
            this.actionPerformer.onEating();
        }

        // Random Timer
        if (this.currentAnimationState.haveTransition(StateSwitchTrigger.RandomTimer)) {
            // The offset is uniform in [-idleTimerRandom, idleTimerRandom), e.g. 5000 and 3000
            // give a delay from 2000 to 8000 ms.
            long rand = (long) ((AnimationState.getRandom().nextFloat() * 2.0f - 1.0f) * this.idleTimerRandom);
            pushStateChange(StateSwitchTrigger.RandomTimer, null, this.idleTimer + rand);
        }

        // Timer
        StateSwitch ss = this.currentAnimationState.getTransition(StateSwitchTrigger.Timer, engineService.getState());
        if (null != ss) {
            // Timeout is in seconds, e.g. 1.5 becomes 1500 ms.
            pushStateChange(StateSwitchTrigger.Timer, null, (long) (ss.getTimeout() * 1000.0f));
        }
    }    // onStateSetupPhase2


    /** Checks blocking */
    private static boolean isBlocked(StateSwitchTrigger trigger) {
        // Only battery, weather and heads-or-tails triggers can be blocked, and only while the
        // upgrade manager blocks; every other trigger passes.
        final EngineService engineService = EngineService.getInstance();

        if (engineService.isUpgradeManagerBlocked()) {
            final BlockManager bm = engineService.getBlockManager();

            switch (trigger) {

                // Batteries
                case Charging:
                case FullCharge:
                case Discharge:
                    return !bm.getMainFunctionality().getBattery();

                // Weather
                case WeatherRain:
                case WeatherThunder:
                    return !bm.getMainFunctionality().getWeather();

                // Games(heads or tails)
                case GameStart:
                    return !bm.getMainFunctionality().getHeadsOrTails();

                default:
                    return false;

            }
        } else {
            Log.i("EngineService", "isNotBlocked");
            return false;
        }
    }

    /**
     * Searches for most important state change from state
     * @param   debugLogging    Debug purposes only: log everything.
     * @return  Most important pending state switch or null if no actions should be performed.
     */
    private PendingStateChange getStateToSwitch(boolean debugLogging) {
        // Nothing is chosen while the device blocks.
        if (engineService.isBlocking()) {
            return null;
        }

        // Traverse the whole queue searching for the most important state.
        PendingStateChange ps = null;
        for (int i = 0; i < this.queue.size(); i++) {
            PendingStateChange cur = this.queue.get(i);
            NotificationEvent ev = cur.getEvent();

            // Firstly check if event is dead...
            if (null != ev && ev.isDead()) {
                continue;
            }

            // A tap in an on-click or tap-notification state wins at once, ignoring delay and
            // priority.
            if (cur.getTrigger() == StateSwitchTrigger.Tap && null != currentAnimationState && (currentAnimationState.isOnClick() || currentAnimationState.isTapNotification())) {
                if (debugLogging) {
                    Log.d(TAG, "Forcibly switching. Source: " + ((currentAnimationState.isOnClick()) ? "Event onClick" : "Tap notification"));
                }
                ps = cur;
                break;
            }

            // Check delay
            if (!cur.isDelayReached()) {
                if (debugLogging) {
                    Log.d(TAG, i + ".Change " + cur.toString() + " failed. Delay not reached");
                }
            } else {
                // Same sound rule as setState, so a change is selected only if the transition it
                // will later take exists.
                boolean soundEnabled = engineService.isSoundEnabled() && ((null == ev) ? true : ev.isSound());
                if (null != ev && ev.isSoundAlways()) {
                    soundEnabled = (ev.getSoundVolume() > 0.1f);
                }

                // Check if transition could be performed.
                if (null != currentAnimationState && !currentAnimationState.haveTransition(cur.getTrigger(), StateSwitchCondition.pack(engineService.isAppRunning(), soundEnabled))) {
                    if (debugLogging) {
                        Log.d(TAG, i + ".Change " + cur.toString() + " failed. Transition is not available.");
                    }
                } else {
                    // Pass! Check events, if any
                    if (null != ev && !ev.check(this.context)) {
                        // check() marks the event dead when its handler rejects it; cleanUpQueue
                        // drops it on the next switch.
                        Log.d(TAG, i + ". Change " + cur.toString() + " event check failed");
                    } else {
                        // Check priority
                        if (null != ps) {
                            // Get 'real' priorities
                            StateSwitchTrigger trigger = cur.getTrigger();
                            // Priorities compare event triggers where present, so a rethrown
                            // Reminder ranks as its event.
                            if (null != ev) {
                                trigger = ev.getTrigger();
                            }
                            StateSwitchTrigger opponentTrigger = ps.getTrigger();
                            if (null != ps.getEvent()) {
                                opponentTrigger = ps.getEvent().getTrigger();
                            }

                            // Ignore if priority is not greater
                            if (this.priorityComparer.getPriority(trigger) <= this.priorityComparer.getPriority(opponentTrigger)) {
                                continue;
                            }
                        }
                        ps = cur;
                    }    // if-else
                }    // if-else
            }    // if-else

        }    // for

        if (null != ps) {
            // The debug pass leaves the queue untouched, so logging cannot consume a switch.
            if (!debugLogging){
                this.queue.remove(ps);
                this.stateChangePool.release(ps);
            }
        }
        return ps;
    }    // getStateToSwitch


    /**
     * Pushes new state change to queue
     * @param   trigger     Trigger to push.
     * @param   ev          Event. Could be null.
     * @param   delay       Delay in milliseconds.
     */
    private void pushStateChange(StateSwitchTrigger trigger, NotificationEvent ev, long delay) {
        // Remove queued pending changes with the same trigger.
        StateSwitchTrigger pushedTrigger = trigger;
        // Duplicates are matched on the event's trigger when there is one, so a queued change with
        // the same effective trigger is replaced.
        if (null != ev) {
            pushedTrigger = ev.getTrigger();
        }
        for (int i = 0; i < this.queue.size(); i++) {
            StateSwitchTrigger curTrigger;
            if (null == this.queue.get(i).getEvent()) {
                curTrigger = this.queue.get(i).getTrigger();
            } else {
                curTrigger = this.queue.get(i).getEvent().getTrigger();
            }

            if (curTrigger == pushedTrigger) {
                this.stateChangePool.release(this.queue.remove(i--));
                Log.d(TAG, "Removing existing state: " + curTrigger);
            }
        }

        Log.d(TAG, "Pushing delayed state: " + trigger + ": " + delay + "ms)");

        // Every queued item comes from stateChangePool and is filled by update().
        PendingStateChange pd = this.stateChangePool.acquire();

        pd.update(trigger, ev, delay);
        this.queue.add(pd);
    }    // pushStateChange


    /**
     * Shows current state change queue in log.
     */
    public void debugWriteQueue() {
        Log.d(TAG, "QUEUE SIZE: " + this.queue.size());
        Log.d(TAG, "Next switch will be: " + getStateToSwitch(true));
        if (null != this.currentAnimationState) {
            Log.d(TAG, "Current: " + this.currentAnimationState.getName());
        }
    }


    /**
     * Updates settings.
     * @param   preferences SharedPrefrences
     * @param   key         Key name or null if everything should be updated.
     */
    public void updateSettings(SharedPreferences preferences, String key) {
        // A null key reloads every setting; vibration defaults to on.
        if (null == key || PREF_VIBRATION.equals(key)) {
            this.enableVibration = preferences.getBoolean(PREF_VIBRATION, true);
        }

        Log.d(TAG, "Loading preferences.");
    }    // updateSettings


    /**
     * Called when each time time changes.
     * @param   delta   Delta time change.
     */
    public void onTimeChanged(long delta) {
        // Each pending change counts its delay down by delta.
        for (int i = 0; i < this.queue.size(); i++) {
            this.queue.get(i).onTimeChanged(delta);
        }
    }    // onTimeChanged


    /**
     * Both the user setting and the service must allow vibration.
     */
    public boolean isVibrationOn() {
        return enableVibration && engineService.canVibrate();
    }


    public void setEngineService(EngineService engineService) {
        this.engineService = engineService;
    }


    public void setActionPerformer(ActionPerformer actionPerformer) {
        this.actionPerformer = actionPerformer;
    }


    public void setPriorityComparer(PriorityComparer priorityComparer) {
        this.priorityComparer = priorityComparer;
    }


    public void destroy() {
        if (null != this.currentAnimation) {
            this.currentAnimation.destroy();
        }
    }    // destroy


    @Override
    public boolean canSwitch(StateSwitchTrigger trigger) {
        return this.currentAnimationState.haveTransition(trigger);
    }


    @Override
    public void onEvent(StateSwitchTrigger trigger, int delay) {
        pushStateChange(trigger, null, delay);
        debugWriteQueue();
    }


    @Override
    public void onEvent(NotificationEvent ev, int delay) {
        // Queued under the start trigger, which update() sets to Notification, falling back to the
        // event's own trigger when it is null.
        StateSwitchTrigger trigger = ev.getStartTrigger();
        if (null == trigger) {
            trigger = ev.getTrigger();
        }
        pushStateChange(trigger, ev, delay);
        debugWriteQueue();
    }


    public void onTap(float x, float y, boolean checkHit) {
        // A tap that hits the animation is queued as Tap with no delay; with checkHit false the
        // position is not tested.
        if (checkHit) {
            // Let's check conditions firstly!
            if (!this.currentAnimation.hitTest(x, y)) {
                return;
            }
        }

        onEvent(StateSwitchTrigger.Tap, 0);
    }


    public boolean isDoubleTapEnabled() {
        return !this.currentAnimationState.isDoubleTapDisabled();
    }


    public void onDoubleTap(float x, float y, boolean checkHit) {
        if (checkHit) {
            // Let's check conditions firstly!
            if (!this.currentAnimation.hitTest(x, y)) {
                return;
            }
        }

        // Queued only if the current state has a DoubleTap transition.
        if (this.currentAnimationState.haveTransition(StateSwitchTrigger.DoubleTap)) {
            onEvent(StateSwitchTrigger.DoubleTap, 0);
        }
    }


    /**
     * Should be called once per frame ASAP.
     * @param   delta   Amount of time passed after last update.
     */
    public void update(float delta) {
        // While the overlay delay runs nothing updates. When it reaches zero, phase 2 of setup
        // runs once for the held event.
        if (0 < this.delayTime) {
            this.delayTime -= delta;

            if (this.delayTime > 0) {
                return;
            }
            onStateSetupPhase2(this.currentEvent);
        }

        if (null == this.currentAnimation) {
            return;
        }

        this.currentAnimation.update(delta);
        if (currentAnimationState.isAutoClick() && doOnClickReached) {
            // Auto click is not performed.
        }
        doOnClickReached = false;

        // A new state is picked only at animation end: a pending change first, then the
        // EndOfAnimation transition. Otherwise the ended animation stays.
        if (this.currentAnimation.isEnded()) {
            // Animation ended - get new state!
            PendingStateChange newPds = getStateToSwitch(false);
            if (null == newPds) {
                if (this.currentAnimationState.haveTransition(StateSwitchTrigger.EndOfAnimation)) {
                    // Send animation end event
                    setState(StateSwitchTrigger.EndOfAnimation, currentEvent);
                }
            } else {
                setState(newPds.getTrigger(), newPds.getEvent());
            }

            // Restart sounds replay on every animation end at the held event's volume, or full
            // volume without an event.
            String sound = this.currentAnimationState.getSoundPath();
            if (null != sound && currentAnimationState.isRestartSound()) {
                float volume = 1.0f;
                if (null != this.currentEvent) {
                    volume = this.currentEvent.getSoundVolume();
                }
                if (volume > 0.0f) {
                    this.engineService.playSound(sound, volume, (null != this.currentEvent && this.currentEvent.isSoundAlways()), this.currentAnimationState.getSoundDelay());
                }
            }
        }

        if (engineService.isBlocking()) {
            // While blocking, every frame forces the last idle state with DeviceBlocking; the
            // same-state guard makes repeats no-ops.
            setState(StateSwitchTrigger.DeviceBlocking, currentIdleState, currentEvent);
        }
    }    // update


    public void draw(Canvas canvas, Paint p, boolean inAnim) {
        // Skipped during the overlay delay so the new animation is not drawn before the overlay is
        // reshown.
        if (0 < this.delayTime) {
            return;
        }

        this.currentAnimation.draw(canvas, p, inAnim);
    }    // draw


    public void onOrientationChanged(int width, int height) {
        if (this.currentAnimation != null) {
            this.currentAnimation.updateOrientation(width, height);
        }
    }


    public void clearQueue() {
        queue.clear();
    }


    public AnimationBase getCurrentAnimation() {
        return currentAnimation;
    }


    public AnimationState getCurrentAnimationState() {
        return currentAnimationState;
    }

}    // Core
