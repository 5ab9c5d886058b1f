/*
 * Turns key-down events from a remote or keyboard on the player screen into changes to shared
 * Compose state and calls on the ExoPlayer, and returns whether each event was consumed. Each
 * event goes through one when-chain, so only the first matching overlay branch acts. The handler
 * keeps no state of its own: every visibility flag, selection index and nonce lives in the
 * MutableState holders passed in, and the screen reads them back on recomposition. The skip-button
 * visibility, random mode and autoplay flags are plain values, so a handler only sees the values
 * it was built with. Episode changes go through skipCredits, loadCurrent, prepareEpisodeSwitch and
 * onEpisodePick, and leaving the screen goes through backToMenuSafe.
 */
package com.dallara.spplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Remote/keyboard handler for the player screen. Overlays are checked in priority order:
 * end-of-episode prompt, skip buttons, load error, description, catalog, controls panel, bare playback.
 */
internal class PlayerScreenKeyHandler(
    private val skipIntroVisible: Boolean,
    private val skipCreditsVisible: Boolean,
    private val playerUiScope: CoroutineScope,
    private val descriptionScrollState: ScrollState,
    private val player: ExoPlayer,
    private val onProgressSave: (season: Int, episode: Int, positionMs: Long, durationMs: Long) -> Unit,
    private val season: Int,
    private val episode: Int,
    private val onEpisodePick: (season: Int, episode: Int) -> Unit,
    private val ended: MutableState<Boolean>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val onNextEpisode: () -> Unit,
    private val playbackFinished: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val controlsPanelVisible: MutableState<Boolean>,
    private val catalogVisible: MutableState<Boolean>,
    private val descriptionVisible: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>,
    private val selectedErrorAction: MutableIntState,
    private val startPositionMs: Long,
    private val countdown: MutableIntState,
    private val selectedControl: MutableIntState,
    private val selectedPanelRow: MutableIntState,
    private val errorCountdown: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val onBackToMenu: () -> Unit,
    private val leavingScreen: MutableState<Boolean>,
    private val descriptionActionNonce: MutableIntState,
    private val catalogActionNonce: MutableIntState,
    private val catalogRow: MutableIntState,
    private val catalogSeason: MutableIntState,
    private val catalogEpisode: MutableIntState,
    private val lastControlAction: MutableIntState,
    private val centerHintType: MutableState<HintType?>,
    private val centerHintText: MutableState<String>,
    private val centerHintNonce: MutableIntState,
    private val onRandomToggle: () -> Unit,
    private val randomMode: Boolean,
    private val onAutoplayToggle: () -> Unit,
    private val autoplay: Boolean,
) : (KeyEvent) -> Boolean {
    // run gives the body a label, so the early return@run false can exit while the when expression
    // supplies the Boolean result in every other case.
    override fun invoke(event: KeyEvent): Boolean = run {
        // Key-up and other event types return false right away, so a press acts once, on the down
        // event, and the up event passes on unhandled.
        if (event.type != KeyEventType.KeyDown) return@run false
        when {
            // While the end-of-episode prompt is up, only Back and the confirm keys act. Back
            // hides the prompt and sets autoNextDismissed, leaving the player where it is.
            ended.value -> {
                when (event.key) {
                    Key.Back -> {
                        ended.value = false
                        autoNextDismissed.value = true
                    }

                    // The prompt flag is cleared before skipCredits runs, and skipCredits is
                    // handed the same ended holder, so it works from a state where the prompt is
                    // already gone.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        ended.value = false
                        skipCredits(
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
                            descriptionVisible,
                        )
                    }
                }
                // Every key returns true here, even ones with no branch, so no lower overlay or
                // bare-playback action can fire while the prompt is shown.
                true
            }

            // The skip-intro button only takes the confirm keys. Arrows and Back fall through to
            // the branches below, so navigation still works while the button is on screen.
            skipIntroVisible && event.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter) -> {
                // skipIntro only gets the player, so this path changes no screen state here.
                skipIntro(player)
                true
            }

            // Checked after skip-intro, so if both flags are true, confirm skips the intro and
            // this branch is not reached.
            skipCreditsVisible && event.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter) -> {
                // Skipping credits moves on the same way as confirming the end-of-episode prompt,
                // by calling skipCredits with the same arguments.
                skipCredits(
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
                    descriptionVisible,
                )
                true
            }

            // The error screen has three actions in a row, with indices kept in 0..2. It consumes
            // every key, including ones it ignores, so the overlays below cannot react while the
            // error shows.
            loadError.value -> {
                when (event.key) {
                    Key.DirectionLeft -> {
                        // Clamped at the left end. For example, from 0, Left stays at 0 rather
                        // than wrapping to 2.
                        selectedErrorAction.intValue =
                            (selectedErrorAction.intValue - 1).coerceAtLeast(0)
                        true
                    }

                    // Clamped at 2. For example, from 2, Right stays at 2.
                    Key.DirectionRight -> {
                        selectedErrorAction.intValue =
                            (selectedErrorAction.intValue + 1).coerceAtMost(2)
                        true
                    }

                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // 0 = retry, 1 = next episode, 2 = back to menu
                        when (selectedErrorAction.intValue) {
                            // Retry reloads the same season and episode from startPositionMs. It
                            // gets every flag, selection index and counter it may need to reset,
                            // including loadError, errorCountdown and selectedErrorAction.
                            0 -> loadCurrent(
                                season,
                                episode,
                                player,
                                startPositionMs,
                                ended,
                                countdown,
                                playbackFinished,
                                autoNextDismissed,
                                currentEpisodeReady,
                                positionMs,
                                durationMs,
                                controlsPanelVisible,
                                catalogVisible,
                                descriptionVisible,
                                selectedControl,
                                selectedPanelRow,
                                loading,
                                loadError,
                                errorCountdown,
                                selectedErrorAction,
                                isPlaying,
                            )

                            // Moving on from a failed load reuses the same skipCredits path as the
                            // skip button and the end prompt.
                            1 -> skipCredits(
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
                                descriptionVisible,
                            )

                            // Leaving goes through backToMenuSafe with the current season and
                            // episode, so that routine has what it needs to save progress.
                            2 -> backToMenuSafe(
                                onBackToMenu,
                                leavingScreen,
                                player,
                                onProgressSave,
                                season,
                                episode
                            )
                        }
                        // Returns true whatever the selected index holds, even if it were outside
                        // 0..2 and no branch ran.
                        true
                    }

                    // Back on the error screen does the same as the third action.
                    Key.Back -> {
                        backToMenuSafe(
                            onBackToMenu,
                            leavingScreen,
                            player,
                            onProgressSave,
                            season,
                            episode
                        )
                        true
                    }

                    else -> true
                }
            }

            // descriptionActionNonce rises on every key press while the description is open,
            // before the key is even checked, so anything watching it sees each press, including
            // ignored keys.
            descriptionVisible.value -> {
                descriptionActionNonce.intValue += 1
                when (event.key) {
                    Key.DirectionDown -> {
                        // Scrolling a ScrollState is done from a coroutine, so it runs on
                        // playerUiScope and the handler returns at once.
                        playerUiScope.launch { descriptionScrollState.scrollDescriptionDown() }
                        true
                    }

                    Key.DirectionUp -> {
                        // Up scrolls while there is text above. Once the text is at the top, the
                        // next Up closes the description instead.
                        if (descriptionScrollState.canScrollBackward)
                            playerUiScope.launch { descriptionScrollState.scrollDescriptionUp() }
                        else descriptionVisible.value = false
                        true
                    }

                    // Back and the confirm keys both just close the description, which hands the
                    // next keys to the lower branches.
                    Key.Back, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        descriptionVisible.value = false
                        true
                    }

                    else -> true
                }
            }

            // Catalog row 0 picks the season and row 1 picks the episode. catalogActionNonce rises
            // on every key, as with the description.
            catalogVisible.value -> {
                catalogActionNonce.intValue += 1
                when (event.key) {
                    Key.DirectionLeft -> {
                        // When the season changes, the episode number is kept if the new season
                        // has it, otherwise the first episode is used, or 1 if the list is empty.
                        // For example, on episode 12, moving to a season with episodes 1..10
                        // selects 1.
                        if (catalogRow.intValue == 0) {
                            catalogSeason.intValue = CatalogRuntime.previousSeason(catalogSeason.intValue)
                            val epList = CatalogRuntime.episodeNumbers(catalogSeason.intValue)
                            if (catalogEpisode.intValue !in epList) catalogEpisode.intValue = epList.firstOrNull() ?: 1
                        } else {
                            val list = CatalogRuntime.episodeNumbers(catalogSeason.intValue)
                            // indexOf gives -1 when the current episode is not in the list.
                            // Requiring index > 0 means neither the first episode nor a missing
                            // one moves.
                            val index = list.indexOf(catalogEpisode.intValue)
                            if (index > 0) catalogEpisode.intValue = list[index - 1]
                        }
                        true
                    }

                    Key.DirectionRight -> {
                        if (catalogRow.intValue == 0) {
                            // Same season step as Left, using nextSeason, with the same rule for
                            // keeping or resetting the episode.
                            catalogSeason.intValue = CatalogRuntime.nextSeason(catalogSeason.intValue)
                            val epList = CatalogRuntime.episodeNumbers(catalogSeason.intValue)
                            if (catalogEpisode.intValue !in epList) catalogEpisode.intValue = epList.firstOrNull() ?: 1
                        } else {
                            val list = CatalogRuntime.episodeNumbers(catalogSeason.intValue)
                            val index = list.indexOf(catalogEpisode.intValue)
                            // index in 0 until lastIndex only lets the index move forward from
                            // 0..lastIndex-1. For example, with [1, 2, 3] and episode 3, the index
                            // is 2, lastIndex is 2, and nothing changes. A missing episode (-1)
                            // stays put too.
                            if (index in 0 until list.lastIndex) catalogEpisode.intValue = list[index + 1]
                        }
                        true
                    }

                    // Up from the episode row goes to the season row. Up from the season row
                    // closes the catalog and reopens the controls panel on its button row at
                    // control 1, the same spot bare-playback Up/Down opens.
                    Key.DirectionUp -> {
                        if (catalogRow.intValue == 1) catalogRow.intValue = 0
                        else {
                            catalogVisible.value = false; controlsPanelVisible.value = true; selectedPanelRow.intValue = 1; selectedControl.intValue =
                                1; lastControlAction.intValue += 1
                        }
                        true
                    }

                    Key.DirectionDown -> {
                        // Down only moves from the season row to the episode row. On the episode
                        // row it does nothing but still consumes the key.
                        if (catalogRow.intValue == 0) catalogRow.intValue = 1
                        true
                    }

                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // The catalog choice is read into locals before prepareEpisodeSwitch
                        // resets screen state.
                        val targetSeason = catalogSeason.intValue
                        val targetEpisode = catalogEpisode.intValue
                        // The position is clamped to at least 0, and a non-positive duration, as
                        // ExoPlayer reports when it is not yet known, is saved as 0.
                        val currentPos = player.currentPosition.coerceAtLeast(0L)
                        val duration = player.duration.takeIf { it > 0L } ?: 0L
                        // Progress is saved only past 5 seconds. For example, 4,000 ms is not
                        // saved and 12,000 ms is, under the season and episode being left, not the
                        // picked one.
                        if (currentPos > 5_000L) onProgressSave(
                            season,
                            episode,
                            currentPos,
                            duration
                        )
                        prepareEpisodeSwitch(
                            ended,
                            autoNextDismissed,
                            playbackFinished,
                            currentEpisodeReady,
                            loading,
                            positionMs,
                            durationMs,
                            controlsPanelVisible,
                            catalogVisible,
                            descriptionVisible,
                            player
                        )
                        // The pick is reported only after the switch preparation has run on the
                        // player and the shared flags.
                        onEpisodePick(targetSeason, targetEpisode)
                        true
                    }

                    Key.Back -> {
                        // Back closes only the catalog. The controls panel stays hidden, so later
                        // keys go to bare playback unless another overlay is open.
                        catalogVisible.value = false; true
                    }

                    else -> true
                }
            }

            // Panel row 0 is the seek and play row, and row 1 is the button row with indices kept
            // in 0..6. lastControlAction rises on every key here.
            controlsPanelVisible.value -> {
                lastControlAction.intValue += 1
                when (event.key) {
                    Key.DirectionUp -> {
                        // Up from the buttons goes to row 0. Up from row 0 opens the description
                        // with its scroll reset to the top, and hides both the panel and the
                        // catalog.
                        if (selectedPanelRow.intValue == 1) selectedPanelRow.intValue = 0
                        else {
                            playerUiScope.launch { descriptionScrollState.resetDescriptionScroll() }
                            descriptionVisible.value = true; controlsPanelVisible.value =
                                false; catalogVisible.value =
                                false; descriptionActionNonce.intValue += 1
                        }
                        true
                    }

                    Key.DirectionDown -> {
                        // Down from row 0 goes to the buttons. Down from the buttons opens the
                        // catalog on its season row, starting at the episode now playing.
                        if (selectedPanelRow.intValue == 0) selectedPanelRow.intValue = 1
                        else {
                            controlsPanelVisible.value = false; catalogVisible.value =
                                true; catalogRow.intValue = 0; catalogSeason.intValue =
                                season; catalogEpisode.intValue =
                                episode; catalogActionNonce.intValue += 1
                        }
                        true
                    }

                    Key.DirectionLeft -> {
                        // On row 0, Left seeks back 10 s. On the button row, it moves the
                        // selection left, clamped at 0.
                        if (selectedPanelRow.intValue == 0)
                            seekBy(
                                player,
                                centerHintType,
                                centerHintText,
                                centerHintNonce,
                                -10_000L
                            )
                        else selectedControl.intValue =
                            (selectedControl.intValue - 1).coerceAtLeast(0)
                        true
                    }

                    Key.DirectionRight -> {
                        if (selectedPanelRow.intValue == 0)
                            seekBy(
                                player,
                                centerHintType,
                                centerHintText,
                                centerHintNonce,
                                10_000L
                            )
                        else selectedControl.intValue = (selectedControl.intValue + 1).coerceAtMost(6)
                        true
                    }

                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        if (selectedPanelRow.intValue == 0)
                            // On row 0, confirm toggles play. On the button row,
                            // clickSelectedControl acts on selectedControl and gets every holder
                            // and callback it may need to change episode, toggle random or
                            // autoplay, or leave the screen.
                            togglePlay(
                                player,
                                isPlaying,
                                centerHintType,
                                centerHintText,
                                centerHintNonce
                            )
                        else clickSelectedControl(
                            selectedControl,
                            player,
                            centerHintType,
                            centerHintText,
                            centerHintNonce,
                            isPlaying,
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
                            descriptionVisible,
                            onRandomToggle,
                            randomMode,
                            onAutoplayToggle,
                            autoplay,
                            onBackToMenu,
                            leavingScreen
                        )
                        true
                    }

                    Key.Back -> {
                        // Back only hides the panel, so playback continues and later keys go to
                        // the bare-playback branch.
                        controlsPanelVisible.value = false; true
                    }

                    else -> true
                }
            }

            else -> when (event.key) {
                // With no overlay open, the confirm keys toggle play. Keys not listed in this
                // branch return false so they pass on, while every overlay above consumes unlisted
                // keys.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce); true
                }

                Key.DirectionLeft -> {
                    // The same 10 s seeks as panel row 0, without opening the panel.
                    seekBy(player, centerHintType, centerHintText, centerHintNonce, -10_000L); true
                }

                Key.DirectionRight -> {
                    seekBy(player, centerHintType, centerHintText, centerHintNonce, 10_000L); true
                }

                // Up or Down opens the controls panel on the button row at control 1 and bumps
                // lastControlAction.
                Key.DirectionUp, Key.DirectionDown -> {
                    controlsPanelVisible.value = true; selectedPanelRow.intValue = 1; selectedControl.intValue =
                        1; lastControlAction.intValue += 1; true
                }

                // Play/pause and Spacebar only act here. While any overlay is open, the catch-all
                // branches above consume them without acting.
                Key.MediaPlayPause, Key.Spacebar -> {
                    togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce); true
                }

                Key.Back -> {
                    // Back with no overlay open leaves the screen through backToMenuSafe, which
                    // gets the season and episode for a progress save.
                    backToMenuSafe(
                        onBackToMenu,
                        leavingScreen,
                        player,
                        onProgressSave,
                        season,
                        episode
                    ); true
                }

                else -> false
            }
        }
    }
}
