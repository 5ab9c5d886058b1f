/*
 * Checks that a paired TV is reachable and accepts the stored token by sending a ping line. It
 * succeeds only when the reply's type is pong. Connecting waits up to 3 s and reading up to 5 s,
 * and each failure comes back as a failed Result.
 */
package com.dallara.spplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

internal fun pingTv(tv: PairedTv): Result<Unit> = runCatching {
    Socket().use { socket ->
        socket.connect(InetSocketAddress(tv.host, tv.port), 3000)
        socket.soTimeout = 5000
        val writer = PrintWriter(socket.getOutputStream(), true)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        val request = JSONObject()
            .put("type", "ping")
            .put("token", tv.token)
        writer.println(request.toString())
        val response = JSONObject(
            reader.readLine() ?: error("Телевизор не ответил")
        )
        if (response.optString("type") != "pong") {
            error(response.optString("message", "Телевизор не подтвердил подключение"))
        }
    }
}
