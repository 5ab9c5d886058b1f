/*
 * Turns key presses on the episode list into focus moves, list closing and episode selection. An
 * instance is used as a key-event callback whose Boolean result says whether the event was
 * consumed. Focus is read from and handed on through the shared focusedEpisode state, and
 * showEpisodes is cleared to hide the list.
 */
package com.dallara.spplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class EpisodeListKeyHandler(
    private val episodes: Map<Int, Int>,
    private val season: Int,
    private val episodeViewMode: EpisodeViewMode,
    private val onEpisodeSelect: (Int) -> Unit,
    private val focusedEpisode: MutableIntState,
    private val scope: CoroutineScope,
    private val scrollJob: MutableState<Job?>,
    private val episodesListState: LazyListState,
    private val episodesGridState: LazyGridState,
    private val showEpisodes: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down events are acted on, so one press is not handled twice, once on press and
        // once on release.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        val count = episodes[season] ?: 0
        return when (keyEvent.key) {
            Key.DirectionLeft -> {
                // No bounds check happens here, so at index 0 the value passed is -1, and Right
                // likewise passes one past the last episode.
                focusEpisodeSmooth(season, focusedEpisode, focusedEpisode.intValue - 1)
                true
            }

            Key.DirectionRight -> {
                focusEpisodeSmooth(season, focusedEpisode, focusedEpisode.intValue + 1)
                true
            }

            Key.DirectionUp -> {
                // In row mode, Up hides the episode list instead of moving focus. In grid mode it
                // moves vertically with direction -1.
                if (episodeViewMode == EpisodeViewMode.ROW) {
                    showEpisodes.value = false
                } else {
                    focusEpisodeGridVertical(season, focusedEpisode, showEpisodes, -1)
                }
                true
            }

            Key.DirectionDown -> {
                if (episodeViewMode == EpisodeViewMode.GRID) {
                    focusEpisodeGridVertical(season, focusedEpisode, showEpisodes, 1)
                    true
                } else {
                    // Returning false leaves Down unconsumed in row mode, so other handlers can
                    // still receive it.
                    false
                }
            }

            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // The focused index is passed as is, with no check against the season's episode
                // count.
                onEpisodeSelect(focusedEpisode.intValue)
                true
            }

            else -> false
        }
    }
}
