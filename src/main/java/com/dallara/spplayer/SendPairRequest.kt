/*
 * Opens a TCP socket to a discovered TV, writes one JSON request line and reads one reply line.
 * Any exception, including a timeout, a missing reply or a rejection, comes back as a failed
 * Result. On success it sets the client's pairing and connection flags, saves the pairing and
 * reports Connected state.
 */
package com.dallara.spplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Sends one JSON pairing request line to the TV and, on success, stores the returned pairing.
internal class SendPairRequest(
    private val tv: DiscoveredTv,
    private val client: MobileRemoteClient,
    private val code: String?,
    private val secret: String?
) : suspend (CoroutineScope) -> Result<PairedTv> {

    override suspend fun invoke(scope: CoroutineScope): Result<PairedTv> = runCatching {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(tv.host, tv.port), 3000)
            // The read timeout makes readLine throw after 7 seconds of silence, which becomes a
            // failure.
            socket.soTimeout = 7000
            // Autoflush sends the request at once, before the blocking readLine.
            val out = PrintWriter(socket.getOutputStream(), true)
            val input = BufferedReader(InputStreamReader(socket.getInputStream()))
            out.println(
                JSONObject()
                    .put("type", "pair")
                    .put("deviceId", client.deviceId)
                    .put("deviceName", client.deviceName)
                    .apply {
                        // A null code or secret is left out of the JSON, not sent as null.
                        if (code != null) put("code", code)
                        if (secret != null) put("secret", secret)
                    }
                    .toString()
            )
            // A closed stream fails here, and malformed JSON throws in the constructor.
            val response = input.readLine()?.let { JSONObject(it) } ?: error("Телевизор не ответил")
            if (response.optString("type") != "paired") {
                // The TV's message becomes the failure text, or a default if it is absent.
                error(response.optString("message", "Телевизор отклонил подключение"))
            }
            // getString throws on a missing field, so a partial reply fails, while host and port
            // come from the discovered TV.
            PairedTv(
                tvId = response.getString("tvId"),
                tvName = response.getString("tvName"),
                host = tv.host,
                port = tv.port,
                token = response.getString("token")
            ).also { paired ->
                client.pairedTv = paired
                client.connected = true
                client.temporarilyDisconnected = false
                // Clears the stored flag to match the in-memory one.
                client.prefs.edit().putBoolean("remoteTemporarilyDisconnected", false).apply()
                client.savePairedTv(paired)
                // The state callback runs last, after the fields and storage are updated.
                client.onStateChanged(RemoteClientState.Connected(paired))
            }
        }
    }
}
