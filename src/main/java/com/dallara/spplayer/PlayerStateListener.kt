/*
 * Copies ExoPlayer callbacks into Compose state holders. Buffering turns on the loading flag. The
 * ready state, playing and first-frame events clear loading and error, mark the episode ready and
 * refresh position and duration. The end state sets the finished flag. A player error puts the UI
 * into an error mode: it starts a countdown, resets the chosen action, hides the controls panel
 * and shows a centred hint.
 */
package com.dallara.spplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerStateListener internal constructor(
    private val player: ExoPlayer,
    private val isPlayingState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val loadErrorState: MutableState<Boolean>,
    private val currentEpisodeReadyState: MutableState<Boolean>,
    private val positionMsState: MutableLongState,
    private val durationMsState: MutableLongState,
    private val playbackFinishedState: MutableState<Boolean>,
    private val errorCountdownState: MutableIntState,
    private val selectedErrorActionState: MutableIntState,
    private val controlsPanelVisibleState: MutableState<Boolean>,
    private val centerHintTypeState: MutableState<HintType?>,
    private val centerHintTextState: MutableState<String>,
    private val centerHintNonceState: MutableIntState
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // isPlaying is read again on every state change, including buffering and ended, not only
        // in onIsPlayingChanged.
        isPlayingState.value = player.isPlaying
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                loadingState.value = true
            }
            Player.STATE_READY -> {
                loadingState.value = false
                loadErrorState.value = false
                currentEpisodeReadyState.value = true
                // Negative positions are stored as 0.
                positionMsState.value = player.currentPosition.coerceAtLeast(0L)
                // A non-positive duration is stored as 1, so -1 becomes 1 and the stored value is
                // never zero or negative.
                durationMsState.value = player.duration.takeIf { it > 0L } ?: 1L
            }
            Player.STATE_ENDED -> {
                loadingState.value = false
                playbackFinishedState.value = true
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        if (isPlaying) {
            loadingState.value = false
            loadErrorState.value = false
            currentEpisodeReadyState.value = true
            positionMsState.value = player.currentPosition.coerceAtLeast(0L)
            // In the ready state a non-positive duration is written as 1, but here it leaves the
            // earlier value in place.
            val actualDuration = player.duration
            if (actualDuration > 0L) {
                durationMsState.value = actualDuration
            }
        }
    }

    /**
     * This repeats the playing-path updates, so a rendered frame alone clears loading and marks
     * the episode ready.
     */
    override fun onRenderedFirstFrame() {
        loadingState.value = false
        loadErrorState.value = false
        currentEpisodeReadyState.value = true
        positionMsState.value = player.currentPosition.coerceAtLeast(0L)
        val actualDuration = player.duration
        if (actualDuration > 0L) {
            durationMsState.value = actualDuration
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        loadingState.value = false
        loadErrorState.value = true
        // Every error restarts the countdown at 5 and selects action 0 again.
        errorCountdownState.value = 5
        selectedErrorActionState.value = 0
        controlsPanelVisibleState.value = false
        // showHint gets the three hint state holders together with HintType.ERROR and a fixed
        // message.
        showHint(
            centerHintTypeState,
            centerHintTextState,
            centerHintNonceState,
            HintType.ERROR,
            "Ошибка загрузки"
        )
    }
}
