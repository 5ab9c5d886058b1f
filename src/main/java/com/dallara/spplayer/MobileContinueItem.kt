/*
 * Adapts a WatchProgress into a lazy-list item that draws a ContinueCard and passes on the
 * continue-watching callback.
 */
package com.dallara.spplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import coil.ImageLoader

internal class MobileContinueItem internal constructor(
    private val imageLoader: ImageLoader,
    private val watchProgress: WatchProgress,
    private val epTitle: (Int, Int) -> String,
    private val onContinueWatch: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each time this item composes, the title is rebuilt by calling epTitle with the season
        // first, then the episode.
        ContinueCard(
            imageLoader,
            watchProgress,
            epTitle(watchProgress.season, watchProgress.episode),
            onContinueWatch
        )
    }
}
