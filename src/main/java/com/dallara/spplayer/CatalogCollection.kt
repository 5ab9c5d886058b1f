package com.dallara.spplayer

/**
 * One collection of the catalog (a season or the specials); key is what the rest of the app calls
 * the season.
 */
data class CatalogCollection(
    val key: Int,
    val id: String,
    val type: String,
    val number: Int?,
    val title: String,
    val shortTitle: String,
    val cover: String,
    val episodes: List<CatalogEpisode>,
)
