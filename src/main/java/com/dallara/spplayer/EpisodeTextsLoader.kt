/*
 * Loads per-season episode titles and descriptions from a remote JSON endpoint, falling back to a
 * copy kept in SharedPreferences. The text is parsed into two maps keyed by season, then by
 * episode number. Any parse failure gives two empty maps.
 */
package com.dallara.spplayer

import android.content.SharedPreferences
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class EpisodeTextsLoader(private val prefs: SharedPreferences) :
    suspend (CoroutineScope) -> Pair<Map<Int, Map<Int, String>>, Map<Int, Map<Int, String>>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Map<Int, Map<Int, String>>, Map<Int, Map<Int, String>>> {
        val result = runCatching {
            URL("https://media-catalog.example/api/episodes_new").readText()
        }
        // Falls back to the cached JSON when the request fails
        val json = result
            .recoverCatching { prefs.getString("episodesJsonCache", null) ?: "{}" }
            .getOrNull() ?: return Pair(emptyMap(), emptyMap())

        // With no cached copy, the fallback "{}" parses normally into two empty maps.
        return runCatching {
            val obj = JSONObject(json)
            val titles = mutableMapOf<Int, Map<Int, String>>()
            val descriptions = mutableMapOf<Int, Map<Int, String>>()

            // A non-numeric key, or a season value that is not an object, throws here and fails
            // the whole parse rather than giving partial maps.
            obj.keys().forEach { seasonKey ->
                val inner = obj.getJSONObject(seasonKey)
                val seasonTitles = mutableMapOf<Int, String>()
                val seasonDescriptions = mutableMapOf<Int, String>()

                inner.keys().forEach { episodeKey ->
                    val value = inner.get(episodeKey)
                    // An episode value is either an object with optional title and description, or
                    // a plain value used as its title. For example, {"1":{"2":"Pilot"}} gives
                    // season 1, episode 2 the title "Pilot" and an empty description.
                    if (value is JSONObject) {
                        // A missing title becomes a default label followed by the episode key.
                        seasonTitles[episodeKey.toInt()] = value.optString("title", "Серия $episodeKey")
                        seasonDescriptions[episodeKey.toInt()] = value.optString("description", "")
                    } else {
                        seasonTitles[episodeKey.toInt()] = value.toString()
                        seasonDescriptions[episodeKey.toInt()] = ""
                    }
                }

                titles[seasonKey.toInt()] = seasonTitles.toMap()
                descriptions[seasonKey.toInt()] = seasonDescriptions.toMap()
            }

            // Both maps always share the same season and episode keys. A fetched body is cached only
            // once it has parsed.
            Pair(titles.toMap(), descriptions.toMap())
                .also { if (result.isSuccess) prefs.edit().putString("episodesJsonCache", json).apply() }
        }.getOrDefault(Pair(emptyMap(), emptyMap()))
    }
}
