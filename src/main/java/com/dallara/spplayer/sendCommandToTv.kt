/*
 * Sends one remote-control command to a paired TV over a fresh TCP connection and waits for a
 * single JSON acknowledgement line. The command is encoded into the request according to its
 * RemoteCommand case. A rejection, a missing reply, a timeout or unparseable JSON all become a
 * failed Result.
 */
package com.dallara.spplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

internal fun sendCommandToTv(tv: PairedTv, command: RemoteCommand): Result<Unit> = runCatching {
    Socket().use { socket ->
        socket.connect(InetSocketAddress(tv.host, tv.port), 3000)
        // The reply may take up to 7 s, which is longer than the 5 s read timeout used for the
        // state and ping requests.
        socket.soTimeout = 7000
        val writer = PrintWriter(socket.getOutputStream(), true)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        val request = JSONObject()
            .put("type", "command")
            .put("token", tv.token)
        // Each case adds a command name plus only the fields it carries, for example SeekBy with
        // offsetMs 10000 adds "command":"seekBy" and "offsetMs":10000 beside the type and token.
        when (command) {
            is RemoteCommand.OpenEpisode -> {
                request.put("command", "openEpisode")
                    .put("season", command.season)
                    .put("episode", command.episode)
                    .put("resumePositionMs", command.resumePositionMs)
                    .put("resumeDurationMs", command.resumeDurationMs)
                    .put("resumeUpdatedAt", command.resumeUpdatedAt)
            }
            RemoteCommand.TogglePlay -> request.put("command", "togglePlay")
            is RemoteCommand.SeekBy -> request.put("command", "seekBy").put("offsetMs", command.offsetMs)
            is RemoteCommand.SeekTo -> request.put("command", "seekTo").put("positionMs", command.positionMs)
            RemoteCommand.NavigateUp -> request.put("command", "navigateUp")
            RemoteCommand.NavigateDown -> request.put("command", "navigateDown")
            RemoteCommand.NavigateLeft -> request.put("command", "navigateLeft")
            RemoteCommand.NavigateRight -> request.put("command", "navigateRight")
            RemoteCommand.Select -> request.put("command", "select")
            RemoteCommand.Back -> request.put("command", "back")
            RemoteCommand.NextEpisode -> request.put("command", "nextEpisode")
        }
        writer.println(request.toString())
        val response = JSONObject(
            reader.readLine() ?: error("Телевизор не ответил")
        )
        // Only a reply typed ok counts as success. Any other reply fails with its own message, or
        // with a default text when it has none.
        if (response.optString("type") != "ok") {
            error(response.optString("message", "Телевизор отклонил команду"))
        }
    }
}
