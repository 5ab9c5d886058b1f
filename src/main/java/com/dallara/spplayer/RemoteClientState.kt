package com.dallara.spplayer

/**
 * The phone's link to a TV, as the pairing sheet shows it.
 */
sealed class RemoteClientState {
    data object Idle : RemoteClientState()
    data object Discovering : RemoteClientState()
    data object Connecting : RemoteClientState()
    data class Connected(val tv: PairedTv) : RemoteClientState()
    data class Remembered(val tv: PairedTv) : RemoteClientState()
    /**
     * Error carries the text to display, not an exception.
     */
    data class Error(val message: String) : RemoteClientState()
}
