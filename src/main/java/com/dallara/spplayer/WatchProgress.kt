package com.dallara.spplayer

/**
 * Where the last watched episode was left; positionMs and durationMs are milliseconds.
 */
data class WatchProgress(
    val season: Int,
    val episode: Int,
    val positionMs: Long,
    val durationMs: Long = 0L,
)
