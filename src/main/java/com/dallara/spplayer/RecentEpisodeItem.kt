package com.dallara.spplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import coil.ImageLoader

/** Item content of the recent-episodes list; item i is selected when the selection is i + 1. */
internal class RecentEpisodeItem(
    private val recentEpisodes: List<RecentEpisode>,
    private val imageLoader: ImageLoader,
    private val epTitle: (Int, Int) -> String,
    private val onSelect: (Int, Int) -> Unit,
    private val selected: MutableIntState,
) {
    /**
     * Item content for one recent-episode row; the lambda receives the row index, and the card
     * counts as selected when selected holds index + 1, so index 0 matches 1.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes recentEpisodes directly; index must lie within the list size the lazy list was
        // given.
        val item = recentEpisodes[index]
        // The card reads selected.intValue during composition, so moving the selection recomposes
        // the visible rows. Season and episode are also passed raw next to the title that epTitle
        // builds from them.
        RecentEpisodeCard(
            imageLoader,
            item.season,
            item.episode,
            epTitle(item.season, item.episode),
            item.positionMs,
            selected.intValue == (index + 1),
            remember(onSelect, item) {
                {
                    // Keyed on onSelect and item, so the click lambda is rebuilt only when either
                    // changes.
                    onSelect(item.season, item.episode)
                }
            },
        )
    }
}
