/*
 * Feature on/off switches, all defaulting to true. BlockManager.createList turns each false switch
 * into blocked preference entries.
 */
package com.norlaren.android.advisor.upgrade

data class Functionality(
        var sms: Boolean = true,
        var call: Boolean = true,
        var calendar: Boolean = true,
        var alarm: Boolean = true,
        var silentMode: Boolean = true,
        var headsOrTails: Boolean = true,
        var weather: Boolean = true,
        var battery: Boolean = true,
        var Socials: Socials = Socials()
)
