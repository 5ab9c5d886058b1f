/*
 * Holds a paired TV's id, name, host, port and token.
 */
package com.dallara.spplayer

data class PairedTv(
    val tvId: String,
    val tvName: String,
    val host: String,
    val port: Int,
    val token: String
)
