/*
 * Holds a snapshot of remote playback: season, episode, position and duration in milliseconds,
 * plus playing, loading and error flags. Every field has a default, so a no-argument instance is
 * inactive at season 1, episode 1.
 */
package com.dallara.spplayer

data class RemotePlayerState(
    val isActive: Boolean = false,
    val season: Int = 1,
    val episode: Int = 1,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val updatedAt: Long = 0
)
