/*
 * Holds a paired remote device's id, name, token and pairing time.
 */
package com.dallara.spplayer

data class PairedRemoteDevice(
    val deviceId: String,
    val deviceName: String,
    val token: String,
    val pairedAt: Long
)
