/*
 * Disposal result that detaches the state listener from the player, then halts playback, clears
 * media items and releases the player.
 */
package com.dallara.spplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

/** Detaches the listener and releases the player, ignoring any failure on the way. */
class MobilePlayerReleaseOnDispose(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
    private val listener: MobilePlayerStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        // This call has its own runCatching, so a failed removal does not prevent the release
        // below.
        runCatching { player.removeListener(listener) }
        runCatching {
            player.playWhenReady = false
            player.pause()
            player.stop()
            player.clearMediaItems()
            player.release()
        }
    }
}
