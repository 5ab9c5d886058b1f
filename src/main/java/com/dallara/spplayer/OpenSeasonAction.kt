package com.dallara.spplayer

import androidx.compose.runtime.MutableState

/**
 * Selects before opening, so the list that opens already shows that season.
 */
internal class OpenSeasonAction(private val onSeasonSelect: (Int) -> Unit, private val season: Int, private val showEpisodes: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onSeasonSelect(season)
        // Repeated invocations reselect the same season and leave showEpisodes true.
        showEpisodes.value = true
    }
}
