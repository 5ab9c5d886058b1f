/*
 * Asks a paired TV for its playback state over one short-lived TCP connection: one JSON line with
 * the token goes out, and one JSON line comes back and is mapped onto RemotePlayerState. Connect,
 * timeout, parse and protocol errors come back as a failed Result.
 */
package com.dallara.spplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

internal fun fetchPlayerState(tv: PairedTv): Result<RemotePlayerState> = runCatching {
    Socket().use { socket ->
        socket.connect(InetSocketAddress(tv.host, tv.port), 3000)
        socket.soTimeout = 5000
        val writer = PrintWriter(socket.getOutputStream(), true)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        val request = JSONObject()
            .put("type", "state")
            .put("token", tv.token)
        writer.println(request.toString())
        // A stream closed before any line makes readLine return null, which becomes an error, and
        // a line that is not JSON throws from the JSONObject constructor.
        val response = JSONObject(
            reader.readLine() ?: error("Телевизор не ответил")
        )
        if (response.optString("type") != "playerState") {
            error(response.optString("message", "Состояние ТВ недоступно"))
        }
        // Missing fields take defaults, so a bare {"type":"playerState"} reply yields inactive,
        // season 1, episode 1, zero position and an updatedAt set to this device's current time.
        RemotePlayerState(
            isActive = response.optBoolean("isActive", false),
            season = response.optInt("season", 1),
            episode = response.optInt("episode", 1),
            positionMs = response.optLong("positionMs", 0L),
            durationMs = response.optLong("durationMs", 0L),
            isPlaying = response.optBoolean("isPlaying", false),
            isLoading = response.optBoolean("isLoading", false),
            hasError = response.optBoolean("hasError", false),
            updatedAt = response.optLong("updatedAt", System.currentTimeMillis())
        )
    }
}
