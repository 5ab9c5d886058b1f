package com.dallara.spplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

// Returns the TV's raw reply line, or null if the TV closed the connection without answering.
internal fun forgetOnTv(tv: PairedTv): Result<String?> = runCatching {
    // Each call opens a fresh connection, sends one JSON line and reads one line back; use closes
    // the socket on every path, including failures.
    Socket().use { socket ->
        socket.connect(InetSocketAddress(tv.host, tv.port), 3000)
        // Connect waits at most 3 s and each read at most 5 s, so a silent TV surfaces as a failed
        // Result.
        socket.soTimeout = 5000
        // Autoflush is on, so println pushes the request out before the blocking read.
        val writer = PrintWriter(socket.getOutputStream(), true)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        val request = JSONObject()
            .put("type", "forget")
            .put("token", tv.token)
        writer.println(request.toString())
        reader.readLine()
    }
}
