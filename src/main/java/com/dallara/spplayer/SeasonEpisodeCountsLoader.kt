package com.dallara.spplayer

import android.content.SharedPreferences
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Loads a map of season number to episode count, preferring the network and falling back to the
 * last cached response.
 */
internal class SeasonEpisodeCountsLoader(private val prefs: SharedPreferences) : suspend (CoroutineScope) -> Map<Int, Int> {
    override suspend fun invoke(scope: CoroutineScope): Map<Int, Int> {
        // A failed fetch stays a failed result, so the later isSuccess check knows whether the
        // JSON came from the network.
        val result = runCatching {
            URL("https://media-catalog.example/api/seasons").readText()
        }
        // Falls back to the cached JSON when the request fails
        val json = result
            .recoverCatching { prefs.getString("seasonsJsonCache", null) ?: "{}" }
            .getOrNull() ?: return emptyMap()

        // Any non-numeric key or non-integer value fails the whole parse and yields an empty map,
        // not a partial one; a fetched body is cached only once it has parsed.
        return runCatching {
            // A missing cache gives "{}", which parses to an empty map. For example, {"1": 13,
            // "2": 18} becomes {1=13, 2=18}.
            val obj = JSONObject(json)
            obj.keys().asSequence().associate { it.toInt() to obj.getInt(it) }
                .also { if (result.isSuccess) prefs.edit().putString("seasonsJsonCache", json).apply() }
        }.getOrDefault(emptyMap())
    }
}
