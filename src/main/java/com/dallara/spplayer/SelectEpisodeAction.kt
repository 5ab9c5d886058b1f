package com.dallara.spplayer

/**
 * Selects episode e when invoked.
 */
internal class SelectEpisodeAction(private val onEpisodeSelect: (Int) -> Unit, private val e: Int) : () -> Unit {
    override fun invoke() {
        onEpisodeSelect(e)
    }
}
