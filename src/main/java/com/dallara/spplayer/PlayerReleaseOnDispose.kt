/*
 * Implements the Compose dispose callback for an ExoPlayer: it detaches the listener, stops and
 * empties the player, releases it, then hands a new RemotePlayerState to RemoteControlRuntime.
 */
package com.dallara.spplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseOnDispose(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
    private val listener: PlayerStateListener
) : DisposableEffectResult {
    override fun dispose() {
        // Each step runs in its own runCatching, so a throw in one step does not stop the release
        // call.
        runCatching {
            player.removeListener(listener)
        }
        runCatching {
            player.playWhenReady = false
            player.pause()
            player.stop()
            player.clearMediaItems()
        }
        runCatching { player.release() }
        RemoteControlRuntime.updateTvPlayerState(RemotePlayerState())
    }
}
