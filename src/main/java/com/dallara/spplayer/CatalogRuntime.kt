/*
 * Keeps the current catalog in memory and answers navigation, title and cover queries from it.
 * replace swaps the whole collection list in one volatile write, and every query reads that list
 * afresh, so answers follow the latest snapshot. Lookups by an unknown key fall back to defaults
 * built from the key itself.
 */
package com.dallara.spplayer

object CatalogRuntime {
    @Volatile private var currentCollections: List<CatalogCollection> = emptyList()

    fun replace(snapshot: CatalogSnapshot) {
        currentCollections = snapshot.collections
    }

    fun seasonKeys(): List<Int> = currentCollections.map { it.key }

    /**
     * An unknown key maps to index 0 instead of -1.
     */
    fun seasonIndex(key: Int): Int = seasonKeys().indexOf(key).coerceAtLeast(0)

    fun firstSeason(): Int = seasonKeys().firstOrNull() ?: 1

    /**
     * At the first key, or for an unknown key, the key itself comes back; nextSeason does the same
     * at the last key.
     */
    fun previousSeason(key: Int): Int {
        val keys = seasonKeys()
        val index = keys.indexOf(key)
        return if (index > 0) keys[index - 1] else key
    }

    fun nextSeason(key: Int): Int {
        val keys = seasonKeys()
        val index = keys.indexOf(key)
        return if (index >= 0 && index < keys.lastIndex) keys[index + 1] else key
    }

    fun hasNextSeason(key: Int): Boolean {
        val keys = seasonKeys()
        val index = keys.indexOf(key)
        return index >= 0 && index < keys.lastIndex
    }

    fun collection(key: Int): CatalogCollection? = currentCollections.firstOrNull { it.key == key }

    fun isSpecials(key: Int): Boolean = collection(key)?.type == "specials" || key == SPECIALS_SEASON_KEY

    /**
     * Matches parseCatalog's ids when nothing is loaded: 0 becomes "sv", other keys their decimal
     * string.
     */
    fun apiId(key: Int): String = collection(key)?.id ?: if (key == SPECIALS_SEASON_KEY) "sv" else key.toString()

    fun seasonTitle(key: Int): String = collection(key)?.title ?: if (isSpecials(key)) "Спецвыпуски" else "Сезон $key"

    fun seasonSubtitle(key: Int): String {
        val count = episodeNumbers(key).size
        return if (isSpecials(key)) "$count выпусков" else "$count серий"
    }

    fun seasonShort(key: Int): String = collection(key)?.shortTitle ?: if (isSpecials(key)) "СВ" else "С$key"

    fun seasonCoverUrl(key: Int): String {
        val cover = collection(key)?.cover.orEmpty()
        val path = cover.ifBlank { "/static/covers/seasons/${apiId(key)}.jpg" }
        return absoluteUrl(path)
    }

    fun episodeCoverUrl(key: Int, episode: Int): String {
        val cover = collection(key)?.episodes?.firstOrNull { it.number == episode }?.cover.orEmpty()
        val path = cover.ifBlank { "/static/covers/episodes/${apiId(key)}-$episode.jpg" }
        return absoluteUrl(path)
    }

    fun episodeNumbers(key: Int): List<Int> = collection(key)?.episodes?.map { it.number } ?: emptyList()

    fun firstEpisode(key: Int): Int = episodeNumbers(key).firstOrNull() ?: 1

    /**
     * Example: with keys [1, 2] and season 1 holding episodes 1..3, (1, 2) gives (1, 3), (1, 3)
     * gives (2, first episode of 2), and the last episode of the last season returns its own pair.
     */
    fun nextEpisode(key: Int, episode: Int): Pair<Int, Int> {
        val episodes = episodeNumbers(key)
        val index = episodes.indexOf(episode)
        return if (index >= 0 && index < episodes.lastIndex) {
            key to episodes[index + 1]
        } else {
            val nextKey = nextSeason(key)
            if (nextKey != key) nextKey to firstEpisode(nextKey) else key to episode
        }
    }

    fun randomEpisode(): Pair<Int, Int> {
        val all = currentCollections.flatMap { collection ->
            collection.episodes.map { collection.key to it.number }
        }
        // An empty catalog yields (1, 1) through the fallbacks of firstSeason and firstEpisode.
        return all.randomOrNull() ?: (firstSeason() to firstEpisode(firstSeason()))
    }

    /**
     * Absolute URLs pass through; "covers/a.jpg" and "/covers/a.jpg" both become SP_BASE_URL plus
     * "/covers/a.jpg".
     */
    private fun absoluteUrl(path: String): String = when {
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.startsWith("/") -> SP_BASE_URL + path
        else -> "$SP_BASE_URL/$path"
    }
}
