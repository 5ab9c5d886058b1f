/*
 * Reacts to remote OpenEpisode commands and ignores every other command. It checks the requested
 * episode against the catalog, then picks the newer of the phone's resume position and the local
 * recent-episodes entry. It saves the phone's position when that one wins, publishes the resulting
 * player state to the remote runtime, and opens the player through the transition states.
 */
package com.dallara.spplayer

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class OpenEpisodeCommandCollector(
    private val recentEpisodesState: MutableState<List<RecentEpisode>>,
    private val prefs: SharedPreferences,
    private val watchProgressState: MutableState<WatchProgress>,
    private val transitionSeasonState: MutableIntState,
    private val transitionEpisodeState: MutableIntState,
    private val transitionVisibleState: MutableState<Boolean>,
    private val seasonState: MutableIntState,
    private val episodeState: MutableIntState,
) : FlowCollector<RemoteCommand> {
    override suspend fun emit(value: RemoteCommand) {
        when (value) {
            is RemoteCommand.OpenEpisode -> {
                // Unknown seasons or episodes return before any state or prefs change.
                if (value.season !in CatalogRuntime.seasonKeys() || value.episode !in CatalogRuntime.episodeNumbers(value.season)) return

                // Null when this episode has no local entry.
                val localProgress = recentEpisodesState.value.firstOrNull {
                    it.season == value.season && it.episode == value.episode
                }
                // Take the phone's position only if it is past the start and newer than the local one.
                val acceptPhoneProgress = value.resumePositionMs > 5_000L &&
                    value.resumeUpdatedAt > (localProgress?.updatedAt ?: 0L)
                // With no local entry the comparison is against 0, so a position of 12000 with any
                // positive update time is saved.
                if (acceptPhoneProgress) {
                    saveWatchProgress(
                        prefs,
                        watchProgressState,
                        recentEpisodesState,
                        value.season,
                        value.episode,
                        value.resumePositionMs,
                        value.resumeDurationMs
                    )
                }

                // The reported position falls back from the accepted phone position to the local
                // entry to 0.
                RemoteControlRuntime.updateTvPlayerState(
                    RemotePlayerState(
                        true,
                        value.season,
                        value.episode,
                        if (acceptPhoneProgress) value.resumePositionMs else localProgress?.positionMs ?: 0L,
                        if (acceptPhoneProgress) value.resumeDurationMs else localProgress?.durationMs ?: 0L,
                        false,
                        true,
                        false,
                        System.currentTimeMillis()
                    )
                )

                // Opening the player comes last, after saving and reporting the progress.
                openPlayerWithTransition(
                    transitionSeasonState,
                    transitionEpisodeState,
                    transitionVisibleState,
                    seasonState,
                    episodeState,
                    prefs,
                    value.season,
                    value.episode
                )
            }
            else -> Unit
        }
    }
}
