/*
 * Turns catalog JSON into a CatalogSnapshot and decides where that JSON comes from.
 * loadCatalogJson tries the network first, then the cached body, then a rebuild from older caches,
 * then an empty catalog. All cached bodies share the catalogJsonCache preference.
 * migrateLegacySpecialsProgress moves saved progress from the old specials number 30 to
 * SPECIALS_SEASON_KEY, the key parseCatalog gives the "sv" collection.
 */
package com.dallara.spplayer

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import kotlin.math.absoluteValue

/**
 * Key for the specials collection; 0 sits apart from positive season numbers and the negative
 * hashed keys.
 */
const val SPECIALS_SEASON_KEY = 0
const val SP_BASE_URL = "https://catalog.example"

@Throws(JSONException::class)
fun parseCatalog(json: String): CatalogSnapshot {
    val root = JSONObject(json)
    // A missing or non-array collections field yields an empty snapshot; only a root that is not a
    // JSON object throws.
    val collectionsJson = root.optJSONArray("collections") ?: JSONArray()
    val collections = mutableListOf<CatalogCollection>()

    for (index in 0 until collectionsJson.length()) {
        val item = collectionsJson.optJSONObject(index) ?: continue
        if (!item.optBoolean("enabled", true)) continue

        val id = item.optString("id").trim().lowercase()
        val type = item.optString("type", "season")
        // An absent or null number stays null rather than 0, so it cannot collide with
        // SPECIALS_SEASON_KEY.
        val number = if (item.has("number") && !item.isNull("number")) item.optInt("number") else null
        // Non-season collections other than "sv" get a stable negative key derived from their id.
        val key = when {
            // Example: a "season" numbered 3 gets key 3, while a "specials" entry with id "sv"
            // gets 0 even though it has no number.
            type == "season" && number != null -> number
            id == "sv" -> SPECIALS_SEASON_KEY
            else -> -((id.hashCode().absoluteValue % 1_000_000) + 1)
        }
        val episodesJson = item.optJSONArray("episodes") ?: JSONArray()
        val episodes = mutableListOf<CatalogEpisode>()

        for (episodeIndex in 0 until episodesJson.length()) {
            val episode = episodesJson.optJSONObject(episodeIndex) ?: continue
            if (!episode.optBoolean("enabled", true)) continue
            val episodeNumber = episode.optInt("number", 0)
            // Episodes without a number, or numbered zero or below, are dropped; duplicate numbers
            // are kept.
            if (episodeNumber <= 0) continue
            episodes.add(
                CatalogEpisode(
                    number = episodeNumber,
                    title = episode.optString("title", "Серия $episodeNumber"),
                    description = episode.optString("description", ""),
                    cover = episode.optString("cover", ""),
                )
            )
        }

        // Collections keep their JSON order and only episodes are sorted; CatalogRuntime's season
        // navigation follows this order.
        collections.add(
            CatalogCollection(
                key = key,
                id = id,
                type = type,
                number = number,
                title = item.optString("title", if (type == "season") "Сезон ${number}" else "Спецвыпуски"),
                shortTitle = item.optString("short_title", if (type == "season") "С${number}" else "СВ"),
                cover = item.optString("cover", ""),
                episodes = episodes.sortedBy { it.number },
            )
        )
    }

    return CatalogSnapshot(collections)
}

fun loadCatalogJson(prefs: SharedPreferences): String {
    val remote = runCatching {
        // A successful body that reads as JSON is cached before returning; any network or read
        // failure, or a body that is not JSON, yields null and falls back to the cache.
        URL("$SP_BASE_URL/api/catalog").readText().also { body ->
            JSONObject(body)
            // Saved with apply(), so the body is returned without waiting for the write.
            prefs.edit().putString("catalogJsonCache", body).apply()
        }
    }.getOrNull()
    if (remote != null) return remote

    prefs.getString("catalogJsonCache", null)?.let { return it }
    return buildCatalogFromLegacyCache(prefs) ?: """{"collections":[]}"""
}

/**
 * Rebuilds catalog JSON from caches where seasonsJsonCache maps season numbers to episode counts
 * and episodesJsonCache maps them to per-episode titles. Any parse failure, including a
 * non-numeric season key, yields null; the return null leaves the whole function when no seasons
 * cache exists.
 */
private fun buildCatalogFromLegacyCache(prefs: SharedPreferences): String? = runCatching {
    val seasonsRaw = prefs.getString("seasonsJsonCache", null) ?: return null
    val episodesRaw = prefs.getString("episodesJsonCache", null) ?: "{}"
    val seasons = JSONObject(seasonsRaw)
    val allEpisodes = JSONObject(episodesRaw)
    val collections = JSONArray()

    // Sorted as numbers, so season 10 follows 9 whatever the JSON key order.
    val keys = buildList {
        val iterator = seasons.keys()
        while (iterator.hasNext()) add(iterator.next().toInt())
    }.sorted()

    for (key in keys) {
        // The legacy cache stored specials under season 30.
        val isSpecials = key == 30
        // Specials get id "sv" and a null number so parseCatalog maps them to SPECIALS_SEASON_KEY.
        val id = if (isSpecials) "sv" else key.toString()
        val collection = JSONObject()
            .put("id", id)
            .put("type", if (isSpecials) "specials" else "season")
            .put("number", if (isSpecials) JSONObject.NULL else key)
            .put("title", if (isSpecials) "Спецвыпуски" else "Сезон $key")
            .put("short_title", if (isSpecials) "СВ" else "С$key")
            .put("cover", "/static/covers/seasons/$id.jpg")
            .put("enabled", true)
        val episodesMap = allEpisodes.optJSONObject(key.toString())
        // Example: seasons {"4": 3} produces episodes 1, 2 and 3 of collection "4"; a missing or
        // zero count gives none.
        val count = seasons.optInt(key.toString(), 0)
        val episodes = JSONArray()
        for (number in 1..count) {
            val rawTitle = episodesMap?.opt(number.toString())
            var description = ""
            // An entry may be a plain string or an object with title and description; a blank
            // string or absent entry falls back to the numbered default.
            val title = when (rawTitle) {
                is JSONObject -> {
                    description = rawTitle.optString("description", "")
                    rawTitle.optString("title", "Серия $number")
                }
                null -> "Серия $number"
                else -> rawTitle.toString().takeIf { it.isNotBlank() } ?: "Серия $number"
            }
            episodes.put(
                JSONObject()
                    .put("number", number)
                    .put("title", title)
                    .put("description", description)
                    .put("cover", "/static/covers/episodes/$id-$number.jpg")
                    .put("enabled", true)
            )
        }
        collection.put("episodes", episodes)
        collections.put(collection)
    }

    // Caching the rebuilt JSON makes later loads read it directly and skip this rebuild.
    JSONObject().put("collections", collections).toString().also { body ->
        prefs.edit().putString("catalogJsonCache", body).apply()
    }
}.getOrNull()

/**
 * Runs once, since the flag is written in the same edit; Int.MIN_VALUE as the default keeps absent
 * values from matching 30.
 */
fun migrateLegacySpecialsProgress(prefs: SharedPreferences) {
    if (prefs.getBoolean("specialsSvMigrationV1", false)) return
    val editor = prefs.edit()

    if (prefs.getInt("season", Int.MIN_VALUE) == 30) {
        editor.putInt("season", SPECIALS_SEASON_KEY)
    }
    if (prefs.getInt("lastSeason", Int.MIN_VALUE) == 30) {
        editor.putInt("lastSeason", SPECIALS_SEASON_KEY)
    }

    // A malformed recentEpisodes string is swallowed here, so the flag is still set and the
    // migration is not retried.
    runCatching {
        val raw = prefs.getString("recentEpisodes", null)
        if (raw != null) {
            val array = JSONArray(raw)
            var changed = false
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                if (item.optInt("season", Int.MIN_VALUE) == 30) {
                    item.put("season", SPECIALS_SEASON_KEY)
                    changed = true
                }
            }
            if (changed) editor.putString("recentEpisodes", array.toString())
        }
    }

    editor.putBoolean("specialsSvMigrationV1", true).apply()
}
