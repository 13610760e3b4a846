/*
 * Supplies the notification keys, cut to the first seven when isFree is true.
 */
package com.norlaren.android.advisor.utils

class DefaultNotificationsManager(var isFree: Boolean) {
    private val key_list = arrayListOf(
        "quiet",
        "calls", "sms", "tamagochi",
        "instagram", "mail.ru", "fb", "skype", "vk", "gmail",
        "whatsapp", "yandex", "calendar",
        "telegram", "wechat",
        "snapchat", "hangouts", "twitter")

    fun getKeyList(): List<String> {
       return when (isFree) {
            // Indices 0 to 6 run from "quiet" to "fb"; subList is a view backed by key_list.
            true -> key_list.subList(0, 7)
            false -> key_list
        }
    }

}
