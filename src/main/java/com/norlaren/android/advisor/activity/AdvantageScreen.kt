/*
 * Holds one pager page's image resource, title and description text.
 */
package com.norlaren.android.advisor.activity

data class AdvantageScreen(
        val imageRes: Int,
        val title: String,
        val description: String
)
