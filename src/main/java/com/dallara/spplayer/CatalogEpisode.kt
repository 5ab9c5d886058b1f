/*
 * Holds one parsed catalog episode: number, title, description, cover.
 */
package com.dallara.spplayer

data class CatalogEpisode(
    val number: Int,
    val title: String,
    val description: String,
    val cover: String,
)
