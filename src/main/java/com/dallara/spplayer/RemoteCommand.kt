/*
 * Lists the commands a phone sends for a TV to carry out. OpenEpisode carries the season, the
 * episode and the phone's saved resume point with its timestamp. SeekBy carries a signed offset,
 * SeekTo an absolute position, and the others carry no data.
 */
package com.dallara.spplayer

/**
 * A command sent by the phone and carried out by the TV.
 */
sealed class RemoteCommand {
    data class OpenEpisode(
        val season: Int,
        val episode: Int,
        val resumePositionMs: Long = 0L,
        val resumeDurationMs: Long = 0L,
        val resumeUpdatedAt: Long = 0L,
    ) : RemoteCommand()

    data object TogglePlay : RemoteCommand()
    data class SeekBy(val offsetMs: Long) : RemoteCommand()
    data class SeekTo(val positionMs: Long) : RemoteCommand()
    data object NavigateUp : RemoteCommand()
    data object NavigateDown : RemoteCommand()
    data object NavigateLeft : RemoteCommand()
    data object NavigateRight : RemoteCommand()
    data object Select : RemoteCommand()
    data object Back : RemoteCommand()
    data object NextEpisode : RemoteCommand()
}
