/*
 * Builds two lists from the feature switches in MainFunctionality: preference keys to block and
 * app packages to block. Each switch that is false adds entries. Built-in features add preference
 * keys only, and each messaging or social app adds one key and one package together. createList
 * needs a Context because most keys come from string resources. It refills both lists from the
 * current flags, so callers should read the lists only after calling it. Life and Reminder are
 * carried along but not read here.
 */
package com.norlaren.android.advisor.upgrade

import android.content.Context
import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.utils.MessagingApp

/**
 * Being a data class, copy() is shallow, so a copy shares the same two ArrayList instances with
 * the original, and createList on either changes both.
 */
data class BlockManager(
        var Life: Life = Life(),
        var MainFunctionality: Functionality = Functionality(),
        var Reminder: Reminder = Reminder(),
        var blockPreferencesList: ArrayList<String> = arrayListOf(),
        var blockPackagesList: ArrayList<String> = arrayListOf()
) {

    /**
     * A flag of false means the feature is off and its entries are added, while true adds nothing.
     * With all defaults, both lists end empty. With only sms set to false, blockPreferencesList
     * holds just the SMS prefix string and blockPackagesList stays empty.
     */
    fun createList(context: Context) {
        // Cleared first so that a feature switched back on no longer leaves its key or package
        // behind.
        blockPreferencesList.clear()
        blockPackagesList.clear()
        if (!this.MainFunctionality.sms) {
            blockPreferencesList.add(context.getString(R.string.pref_sms_prefix))
        }
        if (!this.MainFunctionality.call) {
            blockPreferencesList.add(context.getString(R.string.pref_calls_prefix))
        }
        if (!this.MainFunctionality.calendar) {
            blockPreferencesList.add(context.getString(R.string.pref_calendar_prefix))
        }
        if (!this.MainFunctionality.alarm) {
            // A literal key rather than a string resource, unlike its neighbours, so a renamed
            // alarm key must be changed here by hand.
            blockPreferencesList.add("pref_alarms")
        }
        if (!this.MainFunctionality.silentMode) {
            blockPreferencesList.add(context.getString(R.string.pref_quiet_prefix))
        }
        if (!this.MainFunctionality.headsOrTails) {
            // Switching off heads-or-tails blocks two keys, the settings screen and the game
            // entry.
            blockPreferencesList.add("gameSettingsScreen")
            blockPreferencesList.add("game")
        }
        if (!this.MainFunctionality.weather) {
            blockPreferencesList.add("weatherSettingsScreen")
        }
        if (!this.MainFunctionality.battery) {
            blockPreferencesList.add("pref_batteryScreen")
        }
        // From here on, each app resolves prefKeyPrefix through getString, so it must be a string
        // resource id, and its aPackage is appended in the same step. Package order therefore
        // follows the same order as the app keys. For example, whatsApp and skype both false gives
        // [WhatsApp.aPackage, Skype.aPackage].
        if (!this.MainFunctionality.Socials.whatsApp) {
            blockPreferencesList.add(context.getString(MessagingApp.WhatsApp.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.WhatsApp.aPackage)
        }
        if (!this.MainFunctionality.Socials.skype) {
            blockPreferencesList.add(context.getString(MessagingApp.Skype.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Skype.aPackage)
        }
        if (!this.MainFunctionality.Socials.telegram) {
            blockPreferencesList.add(context.getString(MessagingApp.Telegram.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Telegram.aPackage)
        }
        if (!this.MainFunctionality.Socials.wechat) {
            blockPreferencesList.add(context.getString(MessagingApp.Wechat.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Wechat.aPackage)
        }
        if (!this.MainFunctionality.Socials.snapchat) {
            blockPreferencesList.add(context.getString(MessagingApp.Snapchat.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Snapchat.aPackage)
        }
        if (!this.MainFunctionality.Socials.facebookMessenger) {
            blockPreferencesList.add(context.getString(MessagingApp.FacebookMessenger.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.FacebookMessenger.aPackage)
        }

        if (!this.MainFunctionality.Socials.gmail) {
            blockPreferencesList.add(context.getString(MessagingApp.Gmail.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Gmail.aPackage)
        }
        if (!this.MainFunctionality.Socials.mailRu) {
            blockPreferencesList.add(context.getString(MessagingApp.MailRu.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.MailRu.aPackage)
        }
        if (!this.MainFunctionality.Socials.yandex) {
            blockPreferencesList.add(context.getString(MessagingApp.Yandex.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Yandex.aPackage)
        }
        if (!this.MainFunctionality.Socials.vk) {
            blockPreferencesList.add(context.getString(MessagingApp.Vk.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Vk.aPackage)
        }
        if (!this.MainFunctionality.Socials.hangouts) {
            blockPreferencesList.add(context.getString(MessagingApp.Hangouts.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Hangouts.aPackage)
        }

        //SOCIALS
        if (!this.MainFunctionality.Socials.instagram) {
            blockPreferencesList.add(context.getString(MessagingApp.Instagram.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Instagram.aPackage)
        }
        if (!this.MainFunctionality.Socials.twitter) {
            blockPreferencesList.add(context.getString(MessagingApp.Twitter.prefKeyPrefix))
            blockPackagesList.add(MessagingApp.Twitter.aPackage)
        }
    }
}
