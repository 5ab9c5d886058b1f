package com.dallara.spplayer

import androidx.compose.runtime.MutableState

/**
 * Selects before opening, so the list that opens already shows season s.
 */
internal class OpenSeasonAction(private val onSeasonSelect: (Int) -> Unit, private val s: Int, private val showEpisodes: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onSeasonSelect(s)
        showEpisodes.value = true
    }
}
