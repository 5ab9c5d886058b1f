/*
 * Holds a TV's id, name, host and port as plain values.
 */
package com.dallara.spplayer

data class DiscoveredTv(
    val tvId: String,
    val tvName: String,
    val host: String,
    val port: Int,
)
