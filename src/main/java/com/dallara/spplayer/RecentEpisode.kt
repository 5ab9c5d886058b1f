/*
 * Records one watched episode with its saved position, its duration (0 by default) and the time it
 * was last updated.
 */
package com.dallara.spplayer

data class RecentEpisode(
    val season: Int,
    val episode: Int,
    val positionMs: Long,
    val durationMs: Long = 0L,
    val updatedAt: Long
)
