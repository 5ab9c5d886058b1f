package com.dallara.spplayer

import androidx.compose.runtime.MutableIntState

/**
 * Moves the background to season s, without opening its episode list.
 */
internal class SeasonBackgroundAction(private val s: Int, private val backgroundSeason: MutableIntState) : () -> Unit {
    override fun invoke() {
        backgroundSeason.intValue = s
    }
}
