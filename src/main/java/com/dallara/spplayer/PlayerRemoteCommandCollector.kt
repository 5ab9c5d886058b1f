/*
 * Turns each incoming remote command into changes to the player and to the screen's shared Compose
 * state. The collector holds the ExoPlayer, many mutable states and callbacks, and fixed values
 * such as season, episode, start position, random mode and autoplay, all set at construction. Each
 * emit dispatches on the command type. A seek to an absolute position is handled inline, and every
 * other command is forwarded to a top-level helper along with the state that helper needs.
 */
package com.dallara.spplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * The states are held by reference, so writes reach every other holder of the same objects.
 * Season, episode, startPositionMs, randomMode and autoplay are plain values fixed at creation, so
 * a new collector is needed for them to change.
 */
internal class PlayerRemoteCommandCollector(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val centerHintType: MutableState<HintType?>,
    private val centerHintText: MutableState<String>,
    private val centerHintNonce: MutableIntState,
    private val positionMs: MutableLongState,
    private val controlsPanelVisible: MutableState<Boolean>,
    private val selectedPanelRow: MutableIntState,
    private val lastControlAction: MutableIntState,
    private val onProgressSave: (Int, Int, Long, Long) -> Unit,
    private val season: Int,
    private val episode: Int,
    private val onNextEpisode: () -> Unit,
    private val ended: MutableState<Boolean>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val playbackFinished: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val catalogVisible: MutableState<Boolean>,
    private val descriptionVisible: MutableState<Boolean>,
    private val descriptionScrollState: ScrollState,
    private val playerUiScope: CoroutineScope,
    private val catalogRow: MutableIntState,
    private val selectedControl: MutableIntState,
    private val descriptionActionNonce: MutableIntState,
    private val catalogSeason: MutableIntState,
    private val catalogEpisode: MutableIntState,
    private val catalogActionNonce: MutableIntState,
    private val loadError: MutableState<Boolean>,
    private val selectedErrorAction: MutableIntState,
    private val onEpisodePick: (Int, Int) -> Unit,
    private val startPositionMs: Long,
    private val countdown: MutableIntState,
    private val errorCountdown: MutableIntState,
    private val onBackToMenu: () -> Unit,
    private val leavingScreen: MutableState<Boolean>,
    private val onRandomToggle: () -> Unit,
    private val randomMode: Boolean,
    private val onAutoplayToggle: () -> Unit,
    private val autoplay: Boolean
) : FlowCollector<RemoteCommand> {
    // Called once per element when this collector is passed to a flow's collect. The flow waits
    // for emit to return, so one command finishes before the next is handled.
    override suspend fun emit(value: RemoteCommand) {
        when (value) {
            // TogglePlay and SeekBy both get the player and the three centre hint states; SeekBy
            // also passes the command's relative offset.
            RemoteCommand.TogglePlay -> togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce)
            is RemoteCommand.SeekBy -> seekBy(player, centerHintType, centerHintText, centerHintNonce, value.offsetMs)
            is RemoteCommand.SeekTo -> {
                // An unknown (non-positive) duration leaves the seek target unbounded above
                val maxAllowed = player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
                // With a 90 000 ms duration, a request for 120 000 becomes 90 000, and a request
                // for -500 becomes 0.
                val target = value.positionMs.coerceIn(0L, maxAllowed)
                player.seekTo(target)
                // Writes the clamped target into positionMs directly, so readers of that state see
                // the new position at once.
                setPositionMs(positionMs, target)
                // Shows the controls panel with row 0 selected, then passes lastControlAction to
                // touchControls.
                setControlsPanelVisible(controlsPanelVisible, true)
                setSelectedPanelRow(selectedPanelRow, 0)
                touchControls(lastControlAction)
            }
            // NextEpisode goes to skipCredits with the season and episode this collector was built
            // with. It also gets the progress callback, the end, finish, ready and loading flags,
            // and the three visibility states.
            RemoteCommand.NextEpisode -> skipCredits(
                player,
                onProgressSave,
                season,
                episode,
                onNextEpisode,
                ended,
                autoNextDismissed,
                playbackFinished,
                currentEpisodeReady,
                loading,
                positionMs,
                durationMs,
                controlsPanelVisible,
                catalogVisible,
                descriptionVisible
            )
            // NavigateUp gets the description scroll state together with playerUiScope, plus the
            // visibility, row, selection and description nonce states.
            RemoteCommand.NavigateUp -> remoteNavigateUp(
                descriptionScrollState,
                playerUiScope,
                descriptionVisible,
                catalogVisible,
                catalogRow,
                controlsPanelVisible,
                selectedPanelRow,
                selectedControl,
                lastControlAction,
                descriptionActionNonce
            )
            // NavigateDown also gets season, episode and the catalog season, episode and action
            // nonce, in a different argument order from NavigateUp.
            RemoteCommand.NavigateDown -> remoteNavigateDown(
                playerUiScope,
                season,
                episode,
                descriptionVisible,
                descriptionScrollState,
                catalogVisible,
                catalogRow,
                controlsPanelVisible,
                selectedPanelRow,
                catalogSeason,
                catalogEpisode,
                catalogActionNonce,
                selectedControl,
                lastControlAction
            )
            // The left and right helpers take identical argument lists: the load error and error
            // action states, the catalog cursor, the panel row, and the player with its centre
            // hint states.
            RemoteCommand.NavigateLeft -> remoteNavigateLeft(
                loadError,
                selectedErrorAction,
                catalogVisible,
                catalogRow,
                catalogSeason,
                catalogEpisode,
                catalogActionNonce,
                controlsPanelVisible,
                selectedPanelRow,
                player,
                centerHintType,
                centerHintText,
                centerHintNonce,
                selectedControl,
                lastControlAction
            )
            RemoteCommand.NavigateRight -> remoteNavigateRight(
                loadError,
                selectedErrorAction,
                catalogVisible,
                catalogRow,
                catalogSeason,
                catalogEpisode,
                catalogActionNonce,
                controlsPanelVisible,
                selectedPanelRow,
                player,
                centerHintType,
                centerHintText,
                centerHintNonce,
                selectedControl,
                lastControlAction
            )
            // Select gets the widest set of state. This adds onEpisodePick, startPositionMs, both
            // countdowns, isPlaying, the menu and toggle callbacks, and the randomMode and
            // autoplay values fixed at construction.
            RemoteCommand.Select -> remoteSelect(
                player,
                onProgressSave,
                season,
                episode,
                onEpisodePick,
                ended,
                onNextEpisode,
                autoNextDismissed,
                playbackFinished,
                currentEpisodeReady,
                loading,
                positionMs,
                durationMs,
                controlsPanelVisible,
                catalogVisible,
                descriptionVisible,
                loadError,
                selectedErrorAction,
                startPositionMs,
                countdown,
                selectedControl,
                selectedPanelRow,
                errorCountdown,
                isPlaying,
                onBackToMenu,
                leavingScreen,
                catalogSeason,
                catalogEpisode,
                centerHintType,
                centerHintText,
                centerHintNonce,
                onRandomToggle,
                randomMode,
                onAutoplayToggle,
                autoplay
            )
            // Back gets the end flags, the visibility states, onBackToMenu, leavingScreen, and the
            // player with onProgressSave, season and episode. OpenEpisode maps to Unit, so this
            // collector takes no action for it.
            RemoteCommand.Back -> remoteBack(
                ended,
                autoNextDismissed,
                descriptionVisible,
                catalogVisible,
                controlsPanelVisible,
                onBackToMenu,
                leavingScreen,
                player,
                onProgressSave,
                season,
                episode
            )
            is RemoteCommand.OpenEpisode -> Unit
        }
    }
}
