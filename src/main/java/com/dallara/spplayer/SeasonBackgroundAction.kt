package com.dallara.spplayer

import androidx.compose.runtime.MutableIntState

/**
 * Moves the background to the given season, without opening its episode list.
 */
internal class SeasonBackgroundAction(private val season: Int, private val backgroundSeason: MutableIntState) : () -> Unit {
    override fun invoke() {
        // Only the background season changes, and no episode list is opened.
        backgroundSeason.intValue = season
    }
}
