/*
 * Checks for a newer app release and downloads a list of system notices, then shows them one at a
 * time as dialogs. SystemMessageHost runs one launched effect that looks up the release first,
 * then fetches notices and drops ids already stored as seen in shared preferences. The update
 * dialog comes first, and notices appear only after it closes. Each notice stays open until its
 * button is pressed, which records its id and moves on to the next one.
 */
package com.dallara.spplayer

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

// Any network or parse failure yields an empty list.
suspend fun fetchSystemNotices(): List<SystemNotice> = withContext(Dispatchers.IO) {
    runCatching {
        val json = JSONObject(URL("https://notices.example/api/system-notifications").readText())
        // A response without a notifications array gives an empty list rather than an error.
        val arr = json.optJSONArray("notifications") ?: return@runCatching emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id")
                // Entries with a missing or blank id are skipped, because the id is the key stored
                // to mark a notice as seen.
                if (id.isBlank()) continue
                add(
                    SystemNotice(
                        id = id,
                        title = obj.optString("title", "Уведомление"),
                        message = obj.optString("message", "")
                    )
                )
            }
        }
    }.getOrDefault(emptyList())
}

@Composable
fun SystemMessageHost() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("sp_player_prefs", Context.MODE_PRIVATE) }
    var updateInfo by remember { mutableStateOf<AppReleaseInfo?>(null) }
    var notices by remember { mutableStateOf<List<SystemNotice>>(emptyList()) }
    var current by remember { mutableStateOf<SystemNotice?>(null) }

    // The update check finishes before the notice fetch starts, so updateInfo is already decided
    // when the first notice is chosen.
    LaunchedEffect(Unit) {
        AppUpdateManager.fetchRelease()?.let { release ->
            if (release.exists && release.versionCode > AppUpdateManager.currentVersionCode(context)) {
                // Each release is offered once. The stored code defaults to 0, so any newer
                // release qualifies. The code is saved as soon as the dialog is queued, so release
                // 12 is not offered again even if the user never confirmed it.
                val promptedCode = prefs.getInt("lastUpdatePromptVersionCode", 0)
                if (promptedCode < release.versionCode) {
                    updateInfo = release
                    prefs.edit().putInt("lastUpdatePromptVersionCode", release.versionCode).apply()
                }
            }
        }

        val seen = prefs.getStringSet("seenSystemNoticeIdsV1", emptySet())?.toSet() ?: emptySet()
        notices = fetchSystemNotices().filter { it.id !in seen }
        if (updateInfo == null) current = notices.firstOrNull()
    }

    // Closing the update dialog either way hands over to the first remaining notice.
    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { updateInfo = null; current = notices.firstOrNull() },
            confirmButton = { Button(onClick = { updateInfo = null; current = notices.firstOrNull() }) { Text("Понятно") } },
            title = { Text("Доступно обновление") },
            text = {
                Text(
                    buildString {
                        append("Версия ${info.versionName} доступна для установки.")
                        // The changelog gets its own paragraph only when it is not blank.
                        if (info.changelog.isNotBlank()) append("\n\n" + info.changelog)
                        append("\n\nУстановить её можно в настройках → О приложении.")
                    }
                )
            }
        )
    }

    val notice = current
    // The button adds the id to a mutable copy of the stored set and saves it, then drops the
    // notice from the queue. The next notice opens, or no dialog remains.
    if (updateInfo == null && notice != null) {
        // Notices can only be closed by acknowledging them.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = {
                    val seen = prefs.getStringSet("seenSystemNoticeIdsV1", emptySet())?.toMutableSet() ?: mutableSetOf()
                    seen.add(notice.id)
                    prefs.edit().putStringSet("seenSystemNoticeIdsV1", seen).apply()
                    notices = notices.filterNot { it.id == notice.id }
                    current = notices.firstOrNull()
                }) { Text("Прочитать") }
            },
            title = { Text(notice.title) },
            text = { if (notice.message.isNotBlank()) Text(notice.message) }
        )
    }
}
