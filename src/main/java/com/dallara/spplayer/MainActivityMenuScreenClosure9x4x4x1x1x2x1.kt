package com.dallara.spplayer

import androidx.compose.runtime.MutableState

/**
 * Selects before opening, so the list that opens already shows season s.
 */
internal class MainActivityMenuScreenClosure9x4x4x1x1x2x1(private val onSeasonSelect: (Int) -> Unit, private val s: Int, private val showEpisodes: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onSeasonSelect(s)
        showEpisodes.value = true
    }
}
