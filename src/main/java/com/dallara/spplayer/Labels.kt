package com.dallara.spplayer

/**
 * Texts for seasons, episodes and times, shared by the menu, the history and the player.
 */
fun seasonTitle(key: Int): String = CatalogRuntime.seasonTitle(key)

// The specials count "выпуски"; every other collection counts "эпизоды", as on the menu's covers.
fun episodeLabel(season: Int, episode: Int): String =
    "${seasonTitle(season)} · ${if (CatalogRuntime.isSpecials(season)) "Выпуск" else "Эпизод"} $episode"

fun episodeCompactLabel(season: Int, episode: Int): String =
    "${CatalogRuntime.seasonShort(season)} · ${if (CatalogRuntime.isSpecials(season)) "В" else "Э"}$episode"

/**
 * m:ss under an hour, h:mm:ss from an hour on; negative times count as zero.
 */
fun formatTime(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
