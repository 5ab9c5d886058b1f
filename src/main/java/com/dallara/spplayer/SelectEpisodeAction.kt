package com.dallara.spplayer

/**
 * Selects the given episode when invoked.
 */
internal class SelectEpisodeAction(private val onEpisodeSelect: (Int) -> Unit, private val episode: Int) : () -> Unit {
    override fun invoke() {
        // The episode is fixed when the action is built, so each row holds its own action.
        onEpisodeSelect(episode)
    }
}
