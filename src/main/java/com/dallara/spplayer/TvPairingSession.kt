/*
 * Holds a pairing session's code, secret, optional host, port and expiry time.
 */
package com.dallara.spplayer

import android.net.Uri

data class TvPairingSession(
    val code: String,
    val secret: String,
    val host: String?,
    val port: Int,
    val expiresAt: Long
) {
    /**
     * Null when host is null. Host and secret are URL-encoded for the query.
     */
    val qrPayload: String?
        get() = host?.let {
            "https://remote.example/connect?host=${Uri.encode(it)}&port=$port&secret=${Uri.encode(secret)}"
        }
}
