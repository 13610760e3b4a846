/*
 * Four switches with mixed defaults, which BlockManager.createList does not read.
 */
package com.norlaren.android.advisor.upgrade

data class Life(
        var exercise: Boolean = true,
        var eat: Boolean = false,
        var sleep: Boolean = false,
        var newspaper: Boolean = true
)
