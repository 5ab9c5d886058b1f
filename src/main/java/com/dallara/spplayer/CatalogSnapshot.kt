/*
 * Keeps a list of catalog collections and rebuilds its lookup maps from that list on every read:
 * episode counts, titles and descriptions, each keyed by collection key.
 */
package com.dallara.spplayer

data class CatalogSnapshot(
    val collections: List<CatalogCollection>,
) {
    val episodeCounts: Map<Int, Int>
        get() = collections.associate { it.key to it.episodes.size }
    /**
     * Nested by collection key, then episode number; with duplicate keys, associate keeps the
     * later entry.
     */
    val titles: Map<Int, Map<Int, String>>
        get() = collections.associate { collection ->
            collection.key to collection.episodes.associate { episode -> episode.number to episode.title }
        }
    val descriptions: Map<Int, Map<Int, String>>
        get() = collections.associate { collection ->
            collection.key to collection.episodes.associate { episode -> episode.number to episode.description }
        }
}
