/*
 * Turns remote-control key presses into playback actions and overlay navigation on the player
 * screen. The class is itself a (KeyEvent) -> Boolean function, so an instance can be passed
 * straight to a key handler. Each call reads the overlay flags and selection indices held in
 * shared Compose state and writes back to them. The plain Boolean, Int and Map parameters are
 * fixed when the instance is built, so it must be rebuilt when they change. Playback effects go
 * through the passed-in player, helper functions and callbacks, and returning true means the key
 * was consumed.
 */
package com.dallara.spplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.media3.exoplayer.ExoPlayer

// Remote-control key handling for the player screen: the first visible overlay
// (skip buttons, error panel, description, catalog, controls) consumes the key.
internal class PlayerOverlayKeyHandler(
    private val skipIntroVisible: Boolean,
    private val skipCreditsVisible: Boolean,
    private val onNextEpisode: () -> Unit,
    private val episodes: Map<Int, Int>,
    private val maxSeason: Int,
    private val player: ExoPlayer,
    private val onProgressSave: (season: Int, episode: Int, positionMs: Long, durationMs: Long) -> Unit,
    private val season: Int,
    private val episode: Int,
    private val onEpisodePick: (season: Int, episode: Int) -> Unit,
    private val loadError: MutableState<Boolean>,
    private val selectedErrorAction: MutableIntState,
    private val startPositionMs: Long,
    private val ended: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val controlsPanelVisible: MutableState<Boolean>,
    private val selectedControl: MutableIntState,
    private val selectedPanelRow: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val errorCountdown: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val onBackToMenu: () -> Unit,
    private val leavingScreen: MutableState<Boolean>,
    private val descriptionVisible: MutableState<Boolean>,
    private val descriptionActionNonce: MutableIntState,
    private val lastControlAction: MutableIntState,
    private val centerHintType: MutableState<HintType>,
    private val centerHintText: MutableState<String>,
    private val centerHintNonce: MutableIntState,
    private val catalogVisible: MutableState<Boolean>,
    private val catalogActionNonce: MutableIntState,
    private val catalogRow: MutableIntState,
    private val catalogSeason: MutableIntState,
    private val catalogEpisode: MutableIntState,
    private val onRandomToggle: () -> Unit,
    private val randomMode: Boolean,
    private val onAutoplayToggle: () -> Unit,
    private val autoplay: Boolean,
) : (KeyEvent) -> Boolean {
    // Only one branch of the when runs, and the branch order sets the priority between overlays.
    // Keys a visible overlay does not use still return true, so they never reach the screen behind
    // it.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types are never consumed, so each press acts once on key-down.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when {
            // Only the confirm keys are captured while a skip button is shown; arrows and Back
            // fall through to the branches below.
            skipIntroVisible && keyEvent.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter) -> {
                skipIntro(player); true
            }
            skipCreditsVisible && keyEvent.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter) -> {
                skipCredits(player, onProgressSave, season, episode, onNextEpisode); true
            }
            // While the error panel is shown, selectedErrorAction is an index clamped to 0..2. For
            // example, Left at 0 stays 0 and Right at 2 stays 2.
            loadError.value -> when (keyEvent.key) {
                Key.DirectionLeft -> {
                    selectedErrorAction.intValue = (selectedErrorAction.intValue - 1).coerceAtLeast(0); true
                }
                Key.DirectionRight -> {
                    selectedErrorAction.intValue = (selectedErrorAction.intValue + 1).coerceAtMost(2); true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // Index 0 reloads the current episode, 1 jumps to the next one, and 2 leaves
                    // to the menu. Any other value does nothing but still consumes the key.
                    when (selectedErrorAction.intValue) {
                        0 -> loadCurrent(season, episode, player, startPositionMs, ended, countdown, controlsPanelVisible, selectedControl, selectedPanelRow, loading, loadError, errorCountdown, selectedErrorAction, isPlaying)
                        1 -> onNextEpisode()
                        2 -> backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
                    }; true
                }
                Key.Back -> { backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode); true }
                else -> true
            }
            descriptionVisible.value -> {
                // This runs on every key while the description is open, before the key is matched,
                // including keys that are ignored.
                touchDescription(descriptionActionNonce)
                when (keyEvent.key) {
                    Key.DirectionUp, Key.Back, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> { descriptionVisible.value = false; true }
                    // Down hands focus to the control panel with button row 1 and control 1
                    // selected, the same state the idle Up and Down keys produce.
                    Key.DirectionDown -> {
                        descriptionVisible.value = false
                        controlsPanelVisible.value = true
                        selectedPanelRow.intValue = 1
                        selectedControl.intValue = 1
                        touchControls(lastControlAction)
                        true
                    }
                    // Seeking still works while the description covers the video, in 10-second
                    // steps.
                    Key.DirectionLeft -> { seekBy(player, centerHintType, centerHintText, centerHintNonce, -10_000); true }
                    Key.DirectionRight -> { seekBy(player, centerHintType, centerHintText, centerHintNonce, 10_000); true }
                    else -> true
                }
            }
            catalogVisible.value -> {
                // This runs on every key while the catalog is open, before the key is matched.
                touchCatalog(catalogActionNonce)
                when (keyEvent.key) {
                    // On row 0, Left changes the season, floored at 1, and then clamps the episode
                    // to the new season's count. For example, going from season 3 episode 10 to a
                    // season with 8 episodes gives episode 8. A season missing from episodes
                    // counts as having 1 episode.
                    Key.DirectionLeft -> { if (catalogRow.intValue == 0) { catalogSeason.intValue = (catalogSeason.intValue - 1).coerceAtLeast(1); catalogEpisode.intValue = catalogEpisode.intValue.coerceAtMost(episodes[catalogSeason.intValue] ?: 1) } else { catalogEpisode.intValue = (catalogEpisode.intValue - 1).coerceAtLeast(1) }; true }
                    // Right is capped at maxSeason on the season row and at the season's episode
                    // count on the episode row. A season missing from the map caps the episode at
                    // 1.
                    Key.DirectionRight -> { if (catalogRow.intValue == 0) { catalogSeason.intValue = (catalogSeason.intValue + 1).coerceAtMost(maxSeason); catalogEpisode.intValue = catalogEpisode.intValue.coerceAtMost(episodes[catalogSeason.intValue] ?: 1) } else { catalogEpisode.intValue = (catalogEpisode.intValue + 1).coerceAtMost(episodes[catalogSeason.intValue] ?: 1) }; true }
                    // Up from the episode row returns to the season row. Up from the season row
                    // closes the catalog and reopens the control panel on button row 1.
                    Key.DirectionUp -> { if (catalogRow.intValue == 1) { catalogRow.intValue = 0 } else { catalogVisible.value = false; controlsPanelVisible.value = true; selectedPanelRow.intValue = 1; selectedControl.intValue = 1; touchControls(lastControlAction) }; true }
                    // Down on the episode row does nothing further.
                    Key.DirectionDown -> { if (catalogRow.intValue == 0) catalogRow.intValue = 1; true }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // A negative position is treated as 0.
                        val pos = player.currentPosition.coerceAtLeast(0L)
                        // A duration that is unknown or not positive, such as C.TIME_UNSET, is
                        // saved as 0.
                        val dur = player.duration.takeIf { it > 0L } ?: 0L
                        // Progress is saved only after more than 5 seconds have been watched. For
                        // example, 4,000 ms is skipped and 6,000 ms is saved.
                        if (pos > 5_000L) onProgressSave(season, episode, pos, dur)
                        // Progress is saved before the pick, so it records the episode that was
                        // playing, not the newly chosen one.
                        onEpisodePick(catalogSeason.intValue, catalogEpisode.intValue)
                        catalogVisible.value = false; true
                    }
                    Key.Back -> { catalogVisible.value = false; true }
                    else -> true
                }
            }
            controlsPanelVisible.value -> {
                // This runs on every key while the panel is open, before the key is matched.
                touchControls(lastControlAction)
                when (keyEvent.key) {
                    // The panel has two rows: row 0 seeks or toggles play, and row 1 holds the
                    // control buttons. Up from row 0 swaps the panel for the description.
                    Key.DirectionUp -> { if (selectedPanelRow.intValue == 1) { selectedPanelRow.intValue = 0 } else { descriptionVisible.value = true; controlsPanelVisible.value = false; catalogVisible.value = false; touchDescription(descriptionActionNonce) }; true }
                    // Down from the button row opens the catalog on its season row, preset to the
                    // season and episode now playing.
                    Key.DirectionDown -> { if (selectedPanelRow.intValue == 0) { selectedPanelRow.intValue = 1 } else { controlsPanelVisible.value = false; catalogVisible.value = true; catalogRow.intValue = 0; catalogSeason.intValue = season; catalogEpisode.intValue = episode; touchCatalog(catalogActionNonce) }; true }
                    // On row 0, Left seeks back 10 seconds. On row 1, it moves the control
                    // selection, floored at index 0.
                    Key.DirectionLeft -> { if (selectedPanelRow.intValue == 0) seekBy(player, centerHintType, centerHintText, centerHintNonce, -10_000) else selectedControl.intValue = (selectedControl.intValue - 1).coerceAtLeast(0); true }
                    // The control index is capped at 6, so the button row holds indices 0 through
                    // 6.
                    Key.DirectionRight -> { if (selectedPanelRow.intValue == 0) seekBy(player, centerHintType, centerHintText, centerHintNonce, 10_000) else selectedControl.intValue = (selectedControl.intValue + 1).coerceAtMost(6); true }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // The row chooses the action: row 0 toggles play, while row 1 activates
                        // the selected control, which may toggle random or autoplay, skip, or
                        // leave the screen.
                        if (selectedPanelRow.intValue == 0) togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce)
                        else clickSelectedControl(player, onProgressSave, season, episode, onNextEpisode, selectedControl, centerHintType, centerHintText, centerHintNonce, isPlaying, onRandomToggle, randomMode, onAutoplayToggle, autoplay, onBackToMenu, leavingScreen)
                        true
                    }
                    Key.Back -> { controlsPanelVisible.value = false; true }
                    else -> true
                }
            }
            else -> when (keyEvent.key) {
                // The branches below handle keys when no overlay is visible.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                    { togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce); true }
                Key.DirectionLeft ->
                    { seekBy(player, centerHintType, centerHintText, centerHintNonce, -10_000); true }
                Key.DirectionRight ->
                    { seekBy(player, centerHintType, centerHintText, centerHintNonce, 10_000); true }
                // Up and Down both open the control panel with the same preset selection.
                Key.DirectionUp -> {
                    controlsPanelVisible.value = true
                    selectedPanelRow.intValue = 1
                    selectedControl.intValue = 1
                    touchControls(lastControlAction)
                    true
                }
                Key.DirectionDown -> {
                    controlsPanelVisible.value = true
                    selectedPanelRow.intValue = 1
                    selectedControl.intValue = 1
                    touchControls(lastControlAction)
                    true
                }
                // Media play/pause and Space are handled only when no overlay is open. Under an
                // overlay, they fall to that overlay's else branch and are swallowed.
                Key.MediaPlayPause, Key.Spacebar ->
                    { togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce); true }
                // Back here leaves the screen through the same path the error panel uses. Unlisted
                // keys return false so other handlers can receive them.
                Key.Back ->
                    { backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode); true }
                else -> false
            }
        }
    }
}
