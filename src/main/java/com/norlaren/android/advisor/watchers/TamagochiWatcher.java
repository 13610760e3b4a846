package com.norlaren.android.advisor.watchers;

import android.content.SharedPreferences;

import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.states.ActionPerformer;
import com.norlaren.android.advisor.states.Core;
import com.norlaren.android.advisor.states.DeviceAction;
import com.norlaren.android.advisor.states.NotificationEvent;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateSwitchTrigger;

import java.util.Random;

/**
 * The character's life: while the user is idle and entertainment and tamagochi are on, it plays a
 * life animation every pref_tamagochi_random minutes. It grows hungry with each one and asks for
 * pizza once hungry, until it has eaten.
 */
public class TamagochiWatcher implements ActionPerformer {
    private static final String PREF_ENTERTAINMENT = "pref_entertainment_enabled";
    private static final String PREF_ENABLED = "pref_tamagochi_enabled";
    private static final String PREF_RANDOM = "pref_tamagochi_random";
    private static final String PREF_VOLUME = "pref_tamagochi_volume";
    /** Life events without a meal after which the character asks for pizza. */
    private static final int HUNGRY = 3;

    private final EngineService engineService;
    private final Random random = new Random();
    private boolean entertainment;
    private boolean enabled;
    private float period = 60 * 60 * 1000f;
    private float volume = 1.0f;
    private float elapsed;
    private int hunger;

    public TamagochiWatcher(EngineService engineService) {
        this.engineService = engineService;
    }

    /**
     * @param dt milliseconds since the last update
     */
    public void update(Core core, float dt) {
        if (!entertainment || !enabled || !engineService.isUserIdle()) return;
        elapsed += dt;
        if (elapsed < period) return;

        StateSwitchTrigger trigger = hunger >= HUNGRY ? StateSwitchTrigger.Pizza
                : random.nextBoolean() ? StateSwitchTrigger.Life : StateSwitchTrigger.DogPull;
        // A state that can't take it would drop it from the queue: a later tick raises it.
        if (!core.canSwitch(trigger)) return;
        elapsed = 0;
        if (trigger != StateSwitchTrigger.Pizza) hunger++;
        core.onEvent(NotificationEventPool.getInstance().acquire()
                .update(trigger, 0, 0)
                .setStartTrigger(null)
                .setSoundVolume(volume), 0);
    }

    public void updateSettings(SharedPreferences settings, String key) {
        if (key == null || PREF_ENTERTAINMENT.equals(key))
            entertainment = settings.getBoolean(PREF_ENTERTAINMENT, false);
        if (key == null || PREF_ENABLED.equals(key))
            enabled = settings.getBoolean(PREF_ENABLED, false);
        if (key == null || PREF_RANDOM.equals(key))
            period = 60 * 1000f * Integer.parseInt(settings.getString(PREF_RANDOM, "60"));
        if (key == null || PREF_VOLUME.equals(key))
            volume = settings.getFloat(PREF_VOLUME, 1.0f);
    }

    @Override
    public void onEating() {
        hunger = 0;
    }

    @Override
    public void performAction(DeviceAction action, NotificationEvent event) {
    }
}
