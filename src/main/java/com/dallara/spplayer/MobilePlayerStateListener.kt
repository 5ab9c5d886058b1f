/*
 * Player listener that copies ExoPlayer events into Compose state holders passed in by the player
 * screen. Ready, is-playing and first-frame events each clear the loading and error flags, mark
 * the current episode ready, and refresh position and duration from the player. Whichever of these
 * events comes first is enough to unlock the screen. An error sets the error flag, forces the
 * controls visible and raises a center hint through showHint, using the icon, text and nonce
 * holders.
 */
package com.dallara.spplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Mirrors the player's state into the player screen's Compose state. */
class MobilePlayerStateListener internal constructor(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val playbackFinished: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val centerHintIcon: MutableState<ImageVector?>,
    private val centerHint: MutableState<String?>,
    private val centerHintNonce: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Refreshed on every state change, because a change such as buffering or ending can alter
        // whether the player counts as playing.
        isPlaying.value = player.isPlaying
        when (state) {
            Player.STATE_BUFFERING -> loading.value = true
            Player.STATE_READY -> {
                loading.value = false
                loadError.value = false
                currentEpisodeReady.value = true
                positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
                // A duration that is not yet known is non-positive, so it falls back to 1 ms. For
                // example, a reported -1 stores 1.
                durationMs.longValue = player.duration.takeIf { it > 0L } ?: 1L
            }
            Player.STATE_ENDED -> {
                loading.value = false
                playbackFinished.value = true
            }
        }
    }

    override fun onIsPlayingChanged(value: Boolean) {
        isPlaying.value = value
        if (value) {
            loading.value = false
            loadError.value = false
            currentEpisodeReady.value = true
            positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            // Unlike the ready branch, an unknown duration here leaves the stored value untouched
            // instead of writing 1.
            player.duration.takeIf { it > 0L }?.let { durationMs.longValue = it }
        }
    }

    override fun onRenderedFirstFrame() {
        loading.value = false
        loadError.value = false
        currentEpisodeReady.value = true
        positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
        player.duration.takeIf { it > 0L }?.let { durationMs.longValue = it }
    }

    override fun onPlayerError(error: PlaybackException) {
        loading.value = false
        loadError.value = true
        controlsVisible.value = true
        showHint(centerHintIcon, centerHint, centerHintNonce, Icons.Default.ErrorOutline, "Ошибка загрузки")
    }
}
