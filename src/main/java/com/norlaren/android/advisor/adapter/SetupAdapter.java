/*
 * Builds the ordered list of setup steps (ItemData) and answers lookups by position or by
 * preference key. The constructor declares each step with fluent ItemData setters. In the limited
 * flavor it removes the calls and SMS steps, then runs initData. initData makes every step take
 * any unset title, color, screen, fragment, preparator, art, font size and title format from the
 * nearest earlier step that set one, and builds the step's key set. The resolve methods turn a
 * step's resource ids into strings through the stored context. When the engine service is missing
 * or blocked, the messenger, mail and social steps list fewer keys.
 */
package com.norlaren.android.advisor.adapter;

import android.content.Context;
import android.os.Bundle;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.BiConsumer;
import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.alarms.Alarm;
import com.norlaren.android.advisor.alarms.AlarmManager;
import com.norlaren.android.advisor.alarms.AlarmSettingsFragment;
import com.norlaren.android.advisor.fragment.GuidedPrefsFragment;
import com.norlaren.android.advisor.fragment.MessengerListSettingsFragment;
import com.norlaren.android.advisor.fragment.SettingsFragment_;
import com.norlaren.android.advisor.service.EngineService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class SetupAdapter {

    private final ArrayList<ItemData> mData;
    private final Context mContext;

    public SetupAdapter(Context context) {
        mContext = context;
        // isLimited is true when no EngineService instance exists. Otherwise it takes the
        // service's isUpgradeManagerBlocked answer.
        boolean isLimited;
        if (null != EngineService.getInstance())
            isLimited = EngineService.getInstance().isUpgradeManagerBlocked();
        else
            isLimited = true;
        mData = new ArrayList<>();
        // Declaration order is the step order, and initData copies unset values forward from it.
        // For example, "pref_tamagochi_random" sets only a key, so it takes the title
        // setup_tamagochi and screen "pref_tamagochi" from the step above and the color setup_main
        // from the first step. The calls step sets screen("") explicitly, which stops the
        // "quietTime" screen from carrying on into the calls and SMS steps.
        Collections.addAll(mData,
                // base
                create().fragment(SettingsFragment_.class)
                        .color(R.color.setup_main)
                        .art(R.drawable.dog_general)
                        .clears()
                        .title(R.string.settings_accessibility_title)
                        .description(R.string.settings_accessibility_description)
                        .opensAccessibilityScreen(),

                create().title(R.string.setup_overAppsPermission)
                        .tag("overlay_permission")
                        .clears(),

                create().title(R.string.setup_permissions)
                        .tag("permissions"),

                create().key("pref_priority")
                        .clears()
                        .title(R.string.setup_main_notification),

                create().key("pref_tamagochi_enabled")
                        .clears()
                        .screen("pref_tamagochi")
                        .title(R.string.setup_tamagochi),

                create().key("pref_tamagochi_random"),

                create().key("pref_tamagochi_volume"),

                create().key("quiet_enabled")
                        .clears()
                        .blocksFollowing()
                        .screen("quietTime")
                        .title(R.string.setup_quiet)
                        .color(R.color.setup_quiet)
                        .art(R.drawable.dog_quiet),

                create().key("quiet_weekdays_start")
                        .clickOnStart(),
                create().key("quiet_weekdays_end")
                        .clickOnStart(),


                // calls
                create().key(R.string.pref_calls_prefix)
                        .clears()
                        .screen("")
                        .title(R.string.setup_calls)
                        .color(R.color.setup_calls)
                        .art(R.drawable.dog_calls),

                // sms
                create().key(R.string.pref_sms_prefix)
                        .title(R.string.setup_sms)
                        .color(R.color.setup_sms)
                        .art(R.drawable.dog_sms),


                // alarm
                create().key("enabled")
                        .fragment(AlarmSettingsFragment.class)
                        .screen("")
                        .preparator((ctx, fragment) -> prepareAlarm(ctx, fragment))
                        .clears()
                        .blocksFollowing()
                        .title(R.string.setup_alarms)
                        .color(R.color.setup_alarms)
                        .art(R.drawable.dog_alarm)
                        .description(R.string.setup_alarms_description)
                        .premium(),

                create().key("time")
                        .clickOnStart(),
                create().key("delay")
                        .clickOnStart(),
                create().key("count")
                        .clickOnStart(),
                create().key("volume"),


                // calendar
                create().key("pref_calendar")
                        .fragment(SettingsFragment_.class)
                        .clears()
                        .title(R.string.setup_calendar)
                        .color(R.color.setup_calendar)
                        .art(R.drawable.dog_calendar)
                        .premium(),

                // other messengers
                !isLimited ?
                        create().fragment(MessengerListSettingsFragment.class)
                                .clears()
                                .title(R.string.pref_enableMessengers)
                                .art(R.drawable.dog_sms)
                                .description(R.string.pref_enableMessengers_warning)
                                .keys(
                                        R.string.whatsapp,
                                        R.string.pref_skype_prefix,
                                        R.string.telegram,
                                        R.string.wechat,
                                        R.string.snapchat,
                                        R.string.fbMessenger)
                    : create().fragment(MessengerListSettingsFragment.class)
                                .clears()
                                .title(R.string.pref_enableMessengers)
                                .art(R.drawable.dog_sms)
                                .description(R.string.pref_enableMessengers_warning)
                                .keys(R.string.fbMessenger),

                // email messengers
                !isLimited ?
                        create().title(R.string.pref_enableMail)
                                .description(R.string.pref_enableMail_warning)
                                .keys(R.string.gmail, R.string.mailRu, R.string.yandex)
                    : create().title(R.string.pref_enableMail)
                                .description(R.string.pref_enableMail_warning)
                                .keys(R.string.mailRu),

                // social networks
                !isLimited ?
                        create().title(R.string.pref_enableSocial)
                                .description(R.string.pref_enableSocial_warning)
                                .keys(R.string.vk, R.string.hangouts, R.string.instagram, R.string.twitter)
                    : create().title(R.string.pref_enableSocial)
                                .description(R.string.pref_enableSocial_warning)
                                .keys(R.string.instagram),

                // games
                create().fragment(SettingsFragment_.class)
                        .clears()
                        .title(R.string.setup_game)
                        .screen("gameSettingsScreen")
                        .key(R.string.game)
                        .blocksFollowing()
                        .premium(),

                create().key(R.string.pref_chooseDelay)
                        .clickOnStart(),

                create().key("play_game")
                        .game(),

                // weather
                create().key(R.string.weather)
                        .clears()
                        .screen("weatherSettingsScreen")
                        .title(R.string.setup_weather)
                        .blocksFollowing()
                        .premium(),

                create().key(R.string.pref_chooseWeatherTime)
                        .clickOnStart(),

                create().key(R.string.pref_chooseLocation),

                create().key("pref_battery")
                        .clears()
                        .screen("pref_batteryScreen")
                        .title(R.string.setup_battery)
                        .premium()
        );

        // Removing through the iterator avoids a ConcurrentModificationException. Steps are
        // matched by keyRes, so only the calls and SMS prefix steps are dropped.
        Iterator<ItemData> iterator = mData.iterator();
        while (iterator.hasNext()) {
            ItemData intent = iterator.next();
            if (AdvisorApplication.isFlavorLimited()) {
                if (intent.keyRes == R.string.pref_sms_prefix || intent.keyRes == R.string.pref_calls_prefix)
                    iterator.remove();
            }
        }

        // Runs after filtering, so removed steps take no part in the value and key carrying.
        initData();
    }


    /**
     * Passes the id of the first alarm the manager iterates under the argument "id", creating a
     * new alarm when there is none. The fragment therefore always receives an id.
     */
    private static void prepareAlarm(Context context, GuidedPrefsFragment fragment) {
        Bundle args = new Bundle(1);
        AlarmManager manager = AlarmManager.getInstance(context);
        Iterator<Alarm> alarms = manager.iterator();
        int id;
        if (alarms.hasNext())
            id = alarms.next().getId();
        else
            id = manager.createAlarm().getId();
        args.putInt("id", id);
        fragment.setArguments(args);
    }

    /**
     * The running values start empty, or at R.dimen.setup_title_textSize for the font. No step
     * calls fontSize, so every step ends with that dimen.
     */
    private void initData() {
        Set<String> labels = new HashSet<>();
        int title = 0;
        int color = 0;
        String screen = "";
        Class<? extends GuidedPrefsFragment> fragment = null;
        BiConsumer<Context, GuidedPrefsFragment> preparator = null;
        int art = 0;
        int fontSize = R.dimen.setup_title_textSize;
        // Starts at 0 rather than null, so steps without titleFromKey end with 0. The == 0 checks
        // in resolveTitle can then unbox it without failing.
        Integer titleFromKey = 0;
        for (ItemData item : mData) {
            // Steps that called keys() keep their explicit set and leave labels untouched. Other
            // steps add their own key to the running labels, which clears() empties first.
            // Example: tamagochi_enabled (clears) gets {pref_tamagochi_enabled}, random gets
            // {enabled, random}, volume gets all three.
            if (null == item.keys) {
                if (item.clears)
                    labels.clear();
                labels.add(resolveKey(item));
                item.keys = new HashSet<>(labels);
            }
            // Zero or null means unset: the step takes the carried value. A set value replaces
            // what is carried to later steps.
            if (0 == item.titleRes)
                item.titleRes = title;
            else
                title = item.titleRes;
            if (0 == item.colorRes)
                item.colorRes = color;
            else
                color = item.colorRes;
            if (null == item.screenKey)
                item.screenKey = screen;
            else
                screen = item.screenKey;
            if (null == item.fragment)
                item.fragment = fragment;
            else
                fragment = item.fragment;
            if (null == item.preparator)
                item.preparator = preparator;
            else
                preparator = item.preparator;
            if (null == item.titleFromKeyRes)
                item.titleFromKeyRes = titleFromKey;
            else
                titleFromKey = item.titleFromKeyRes;
            if (null == item.artRes)
                item.artRes = art;
            else
                art = item.artRes;
            if (0 == item.fontSizeRes)
                item.fontSizeRes = fontSize;
            else
                fontSize = item.fontSizeRes;
        }
    }

    /**
     * Every step gets the adapter's context, which keys() needs to resolve its string ids right
     * away.
     */
    private ItemData create() {
        return new ItemData(mContext);
    }

    /**
     * A literal key wins over keyRes. The result is null when neither is set.
     */
    public String resolveKey(ItemData data) {
        return data.key != null ? data.key : (data.keyRes != 0 ? mContext.getString(data.keyRes) : null);
    }

    public ItemData getItem(int i) {
        return mData.get(i);
    }

    public int getCount() {
        return mData.size();
    }

    /**
     * With titleFromKeyRes 0, this returns the title string, or null when titleRes is 0. Otherwise
     * it formats the titleFromKey string with the resolved key as its argument, using Locale.US.
     */
    public CharSequence resolveTitle(ItemData data) {
        CharSequence result;
        if (data.titleFromKeyRes == 0)
            result = data.titleRes != 0 ? mContext.getString(data.titleRes) : null;
        else
            result = String.format(Locale.US,
                    mContext.getString(data.titleFromKeyRes), resolveKey(data));
        return result;
    }

    public CharSequence resolveTitleDescription(ItemData data) {
        CharSequence result;
        // When titleFromKeyRes is set, the description uses the same format string and key as
        // resolveTitle, so the two texts are equal.
        if (data.titleFromKeyRes == 0)
            result = data.descriptionRes != 0 ? mContext.getString(data.descriptionRes) : null;
        else
            result = String.format(Locale.US,
                    mContext.getString(data.titleFromKeyRes), resolveKey(data));
        return result;
    }

    /**
     * Returns the first position whose resolved key equals key, and throws RuntimeException when
     * none does. Only the step's own key is compared, not its keys set. key must not be null,
     * since key.equals is called on it.
     */
    public int indexByKey(final String key) {
        return Stream.range(0, mData.size())
                .filter(integer -> key.equals(resolveKey(mData.get(integer))))
                .findFirst().orElseThrow(RuntimeException::new);
    }

    /**
     * Mutable step record. Each fluent setter returns this so calls can be chained, and initData
     * later fills the fields left unset.
     */
    public static class ItemData {
        private final Context mContext;
        public Integer artRes;
        public boolean blocked;
        public boolean blocksFollowing;
        public boolean clears;
        public boolean clickOnStart;
        public int colorRes;
        public int descriptionRes;
        public int fontSizeRes;
        public Class<? extends GuidedPrefsFragment> fragment;
        public boolean game;
        public String key;
        public int keyRes;
        public Set<String> keys;
        public boolean opensAccessibilityScreen;
        public boolean premium;
        public int[] premiums;
        public BiConsumer<Context, GuidedPrefsFragment> preparator;
        public String screenKey;
        public String tag;
        public int titleRes;
        /**
         * Private and set only through titleFromKey. Null is treated as unset and replaced by
         * initData.
         */
        private Integer titleFromKeyRes;

        public ItemData(Context context) {
            mContext = context;
        }

        /**
         * Copies the set to an array on each call. Index i follows the set's iteration order,
         * which for the HashSet copies made in initData is not the order keys were added.
         */
        public String getKeyAt(int i) {
            return keys.toArray(new String[0])[i];
        }

        public ItemData key(String key) {
            this.key = key;
            return this;
        }

        public ItemData title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public ItemData description(int descriptionRes) {
            this.descriptionRes = descriptionRes;
            return this;
        }

        public ItemData color(int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        public ItemData tag(String tag) {
            this.tag = tag;
            return this;
        }


        public ItemData game() {
            game = true;
            return this;
        }

        public ItemData clickOnStart() {
            clickOnStart = true;
            return this;
        }

        public ItemData premium() {
            premium = true;
            return this;
        }

        public ItemData opensAccessibilityScreen() {
            opensAccessibilityScreen = true;
            return this;
        }

        /**
         * Stores only the array; the premium flag is left unchanged.
         */
        public ItemData premium(int... premiums) {
            this.premiums = premiums;
            return this;
        }

        public ItemData clears() {
            clears = true;
            return this;
        }

        public ItemData blocksFollowing() {
            blocksFollowing = true;
            return this;
        }

        public ItemData screen(String screenKey) {
            this.screenKey = screenKey;
            return this;
        }

        public ItemData key(int keyRes) {
            this.keyRes = keyRes;
            return this;
        }

        public ItemData fragment(Class<? extends GuidedPrefsFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public ItemData preparator(BiConsumer<Context, GuidedPrefsFragment> preparator) {
            this.preparator = preparator;
            return this;
        }

        public ItemData titleFromKey(Integer titleFromKeyRes) {
            this.titleFromKeyRes = titleFromKeyRes;
            return this;
        }

        public ItemData art(Integer artRes) {
            this.artRes = artRes;
            return this;
        }

        public ItemData fontSize(int fontSizeRes) {
            this.fontSizeRes = fontSizeRes;
            return this;
        }

        /**
         * String ids are resolved immediately through the context. Ids whose strings are equal
         * collapse into a single set entry.
         */
        public ItemData keys(int... keysRes) {
            keys = IntStream.of(keysRes)
                    .mapToObj(mContext::getString)
                    .collect(Collectors.toSet());
            return this;
        }
    }
}
