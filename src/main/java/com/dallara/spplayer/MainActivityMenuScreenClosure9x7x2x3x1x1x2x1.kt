package com.dallara.spplayer

/**
 * Selects episode e when invoked.
 */
internal class MainActivityMenuScreenClosure9x7x2x3x1x1x2x1(private val onEpisodeSelect: (Int) -> Unit, private val e: Int) : () -> Unit {
    override fun invoke() {
        onEpisodeSelect(e)
    }
}
