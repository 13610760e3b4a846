/*
 * Enum catalog of messaging, email and social apps. Each entry ties together a package name, a
 * string resource used as a preference-key prefix, the StateSwitchTrigger group it belongs to, an
 * asset path for its icon, a color resource and a sound file name. fromPackage maps an incoming
 * package name to its entry with a linear scan. fromKeyPrefix maps a preference key prefix back to
 * an entry by resolving each entry's string resource through the context. Both return the first
 * match in declaration order, or null when nothing matches.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

import com.annimon.stream.Stream;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.states.StateSwitchTrigger;

public enum MessagingApp {
    /**
     * Entries from here to FacebookMessenger belong to the Messenger trigger group.
     */
    WhatsApp("com.whatsapp", R.string.whatsapp, StateSwitchTrigger.Messenger,
            "msg_icons/Icon_WhatsApp", R.color.ball_whatsapp,
            "msg-Whatsapp.ogg"),
    Skype("com.skype.raider", R.string.pref_skype_prefix,
            StateSwitchTrigger.Messenger, "msg_icons/Icon_Skype", R.color.ball_skype,
            "msg-Skype.ogg"),
    Telegram("org.telegram.messenger", R.string.telegram,
            StateSwitchTrigger.Messenger, "msg_icons/Icon_Telegram", R.color.ball_telegram,
            "msg-Telegram.ogg"),
    Wechat("com.tencent.mm", R.string.wechat,
            StateSwitchTrigger.Messenger, "msg_icons/Icon_Wechat", R.color.ball_wechat,
            "msg-Wechat.ogg"),
    Snapchat("com.snapchat.android", R.string.snapchat,
            StateSwitchTrigger.Messenger, "msg_icons/Icon_Snapchat", R.color.ball_snapchat,
            "msg-Snapchat.ogg"),
    FacebookMessenger("com.facebook.orca", R.string.fbMessenger,
            StateSwitchTrigger.Messenger, "msg_icons/Icon_Facebook", R.color.ball_fbMessenger,
            "msg-Facebook.ogg"),

    /**
     * These three entries belong to the EmailApp trigger group.
     */
    Gmail("com.google.android.gm", R.string.gmail, StateSwitchTrigger.EmailApp,
            "msg_icons/Icon_G-mail", R.color.ball_gmail,
            "msg-Gmail.ogg"),
    MailRu("ru.mail.mailapp", R.string.mailRu,
            StateSwitchTrigger.EmailApp, "msg_icons/Icon_Mail", R.color.ball_mailRu,
            "msg-Mail.ogg"),
    Yandex("ru.yandex.mail", R.string.yandex,
            StateSwitchTrigger.EmailApp, "msg_icons/Icon_Yandex", R.color.ball_yandex,
            "msg-YandexMail.ogg"),

    /**
     * Entries from here to the end belong to the SocialMedia trigger group.
     */
    Vk("com.vkontakte.android", R.string.vk,
            StateSwitchTrigger.SocialMedia, "msg_icons/Icon_Vk", R.color.ball_vk,
            "msg-VK.ogg"),
    Hangouts("com.google.android.talk", R.string.hangouts,
            StateSwitchTrigger.SocialMedia, "msg_icons/Icon_Google-Hangouts", R.color.ball_hangouts,
            "msg-Hangouts.ogg"),
    Instagram("com.instagram.android", R.string.instagram,
            StateSwitchTrigger.SocialMedia, "msg_icons/Icon_Instagram", R.color.ball_instagram,
            "msg-Instagram.ogg"),
    Twitter("com.twitter.android", R.string.twitter,
            StateSwitchTrigger.SocialMedia, "msg_icons/Icon_Twitter", R.color.ball_twitter,
            "msg-Twitter.ogg"),
    /**
     * Twits and Viber share the package "com.viber", so fromPackage returns Twits for it. Twitter,
     * Twits and Viber share R.string.twitter, so fromKeyPrefix resolves that prefix to Twitter.
     */
    Twits("com.viber", R.string.twitter,
            StateSwitchTrigger.SocialMedia, "msg_icons/Icon_Viber", R.color.ball_viber,
            "msg-Viber.ogg"),
    Viber("com.viber", R.string.twitter,
            StateSwitchTrigger.SocialMedia, "msg_icons/Icon_Viber", R.color.ball_viber,
            "msg-Viber.ogg");

    public final String aPackage;
    public final StateSwitchTrigger stateSwitchTrigger;
    /**
     * The asset path has no file extension and sits under msg_icons. soundPath is a bare file
     * name.
     */
    public final String bitmapName;
    public final
    @ColorRes
    int colorRes;
    public final String soundPath;
    public final
    @StringRes
    int prefKeyPrefix;

    /**
     * The parameter order differs from the field order: the string resource comes second and the
     * trigger third.
     */
    MessagingApp(String messagingPackage, int prefKeyPrefix, StateSwitchTrigger stateSwitchTrigger, String bitmapName, int colorRes, String soundPath) {
        this.aPackage = messagingPackage;
        this.prefKeyPrefix = prefKeyPrefix;
        this.stateSwitchTrigger = stateSwitchTrigger;
        this.bitmapName = bitmapName;
        this.colorRes = colorRes;
        this.soundPath = soundPath;
    }

    public static MessagingApp fromPackage(CharSequence aPackage) {
        for (MessagingApp ma : values()) {
            // String.equals is true only for a String argument. A CharSequence of another type,
            // such as a SpannableString with the same characters, never matches.
            if (ma.aPackage.equals(aPackage)) {
                return ma;
            }
        }
        return null;
    }

    public static MessagingApp fromKeyPrefix(Context context, String keyPrefix) {
        // Every call resolves each entry's string resource through the context. A null or unknown
        // keyPrefix yields null.
        return Stream.of(values())
                .filter(messagingApp -> context.getString(messagingApp.prefKeyPrefix).equals(keyPrefix))
                .findFirst()
                .orElse(null);
    }


}
