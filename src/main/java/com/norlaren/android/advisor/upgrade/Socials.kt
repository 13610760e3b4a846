package com.norlaren.android.advisor.upgrade

/**
 * True means the app's notifications are read. createList blocks every flag set to false.
 */
data class Socials(
        var whatsApp: Boolean = true,
        var skype: Boolean = true,
        var telegram: Boolean = true,
        var wechat: Boolean = true,
        var snapchat: Boolean = true,
        var facebookMessenger: Boolean = true,
        var gmail: Boolean = true,
        var mailRu: Boolean = true,
        var yandex: Boolean = true,
        var vk: Boolean = true,
        var hangouts: Boolean = true,
        var instagram: Boolean = true,
        var twitter: Boolean = true
)
