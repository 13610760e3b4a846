package com.norlaren.android.advisor.states;

import com.norlaren.android.advisor.R;

import java.util.Locale;

/**
 *  Defines triggers of state switching
 * */
public enum StateSwitchTrigger {
    /**
     * Trigger is used to display first 'idle' animation
     */
    Initial,
    /**
     * Trigger is used to switch animation then current is ended
     */
    EndOfAnimation("end"),
    /**
     * Trigger is used to switch animation on preset random timer.
     */
    RandomTimer("random"),
    /**
     * Trigger is used to switch animation on preset timer
     */
    Timer,
    /**
     * Trigger is used to switch animation on tap
     */
    Tap,
    /**
     * Trigger is used to switch animation on double tap
     */
    DoubleTap("dtap"),
    /**
     * Trigger is used to switch animation on swipe
     */
    Swipe,
    /**
     * Trigger is used to handle device status switching it on standby or
     * releasing it from standby
     */
    DeviceBlocking,
    /**
     * Trigger for handling life event
     */
    Life,
    /**
     * Trigger for handling scheduled event
     */
    ScheduledEvent,


    /**
     * Constants without an explicit id use their lowercased name, e.g. Notification is
     * "notification".
     */
    Notification,
    Reminder,
    Charging,
    Discharge,
    FullCharge("full_charge"),
    WeatherRain("weather_rain"),
    WeatherThunder("weather_thunder"),
    GameStart("game_start"),
    GameMiddle("game_middle"),
    GameWinTails("game_win_tails"),
    GameWinHeads("game_win_heads"),
    GameLooseTails("game_loose_tails"),
    GameLooseHeads("game_loose_heads"),
    Pizza("pizza"),
    DogPull("pull"),


    /**
     * Trigger for state switching while showing messenger on message enter
     */
    Msg_enter,

    /**
     * Trigger is used to switch state on the notification event
     */
    NotificationEvent,

    /**
     * These keep the default id and also carry a string resource in nameInPrioritiesList. Every
     * other constant has 0 there.
     */
    Calendar(R.string.settings_calendar_title),
    Alarm(R.string.settings_alarms_title),
    Message(R.string.settings_sms_title),
    Call(R.string.settings_calls_title),
    Messenger(R.string.messengers),
    EmailApp(R.string.emailClients),
    SocialMedia(R.string.social_networks);

    /**
     * Cached because values() returns a new array copy on every call.
     */
    public static final int valuesCount = StateSwitchTrigger.values().length;

    private final String mId;
    public final int nameInPrioritiesList;

    /**
     * Ids are the values matched against the trigger attribute. They must stay distinct, because
     * parse returns the first match.
     */
    StateSwitchTrigger(String id) {
        mId = id;
        nameInPrioritiesList = 0;
    }
    /**
     * Lowercasing uses Locale.US so ids such as "doubletap" or "initial" do not change with the
     * device language.
     */
    StateSwitchTrigger() {
        mId = defaultId();
        nameInPrioritiesList = 0;
    }

    private String defaultId() {
        return name().toLowerCase(Locale.US);
    }

    StateSwitchTrigger(int nameInPrioritiesList) {
        mId = defaultId();
        this.nameInPrioritiesList = nameInPrioritiesList;
    }

    public String getId() {
        return mId;
    }

    /**
     * Matching is exact and case-sensitive. Unknown or empty names throw IllegalArgumentException.
     */
    public static StateSwitchTrigger parse(String triggerName) {
        for(StateSwitchTrigger trigger : StateSwitchTrigger.values()) {
            if (trigger.getId().equals(triggerName)) return trigger;
        }
        throw new IllegalArgumentException("Parsing error: invalid state switch trigger: " + triggerName);
    }
}
