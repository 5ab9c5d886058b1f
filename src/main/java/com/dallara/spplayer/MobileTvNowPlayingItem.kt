/*
 * Adapts the remote player's state into a lazy-list item that draws a TvNowPlayingCard and passes
 * on the callback that opens the TV remote.
 */
package com.dallara.spplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import coil.ImageLoader

internal class MobileTvNowPlayingItem internal constructor(
    private val imageLoader: ImageLoader,
    private val tvPlayerState: RemotePlayerState,
    private val epTitle: (Int, Int) -> String,
    private val onOpenTvRemote: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The title comes from the player state's season and episode, read again each time this
        // item composes.
        TvNowPlayingCard(
            imageLoader,
            tvPlayerState,
            epTitle(tvPlayerState.season, tvPlayerState.episode),
            onOpenTvRemote
        )
    }
}
