package com.dallara.spplayer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import coil.ImageLoader
import coil.request.ImageRequest

internal fun MutableState<Boolean>.writeShowEpisodes(value: Boolean) {
    this.value = value
}

internal fun MutableIntState.readFocusedEpisode() = intValue

private fun MutableIntState.writeFocusedEpisode(value: Int) {
    intValue = value
}

// Sets the hint text and bumps its nonce.
internal fun showMenuHint(
    text: String,
    setMenuHint: (String?) -> Unit,
    menuHintNonce: () -> Int,
    setMenuHintNonce: (Int) -> Unit,
) {
    setMenuHint(text)
    // Incrementing the nonce makes it differ even when the same text is shown twice in a row.
    setMenuHintNonce(menuHintNonce() + 1)
}

/**
 * An episode counts as watched only when its progress is strictly above 0.90, so exactly 0.90 is
 * not watched.
 */
internal fun isWatchedEpisode(
    getEpisodeProgress: (Int, Int) -> Float,
    season: Int,
    episode: Int,
) = getEpisodeProgress(season, episode) > 0.90f

private fun MutableLongState.readLastEpisodeNavigationAt() = longValue

private fun MutableLongState.writeLastEpisodeNavigationAt(value: Long) {
    longValue = value
}

private fun MutableIntState.readLastEpisodeNavigationKeyCode() = intValue

private fun MutableIntState.writeLastEpisodeNavigationKeyCode(value: Int) {
    intValue = value
}

/**
 * Returns true and stores the event's time and key code only when the press is accepted. Filtered
 * events leave the state untouched, so both windows are measured from the last handled event.
 */
internal fun shouldHandleEpisodeNavigation(
    lastEpisodeNavigationAt: MutableLongState,
    lastEpisodeNavigationKeyCode: MutableIntState,
    event: android.view.KeyEvent,
): Boolean {
    val elapsed = event.eventTime - lastEpisodeNavigationAt.readLastEpisodeNavigationAt()
    // A first press of the same key within 45 ms of the last handled one is dropped. For example,
    // handled at 1000 and pressed again at 1030 gives elapsed 30, which is dropped. A negative
    // elapsed falls outside the range and passes.
    val duplicateInitialPress =
        event.repeatCount == 0 &&
            event.keyCode == lastEpisodeNavigationKeyCode.readLastEpisodeNavigationKeyCode() &&
            elapsed in 0..45L

    // Ignore held-key repeats that arrive within 110 ms of the last handled navigation.
    val repeatArrivedTooSoon =
        event.repeatCount > 0 && elapsed in 0..110L

    if (duplicateInitialPress || repeatArrivedTooSoon) return false

    lastEpisodeNavigationAt.writeLastEpisodeNavigationAt(event.eventTime)
    lastEpisodeNavigationKeyCode.writeLastEpisodeNavigationKeyCode(event.keyCode)
    return true
}

/**
 * An episode that exists in the season is focused directly. Otherwise focus moves one step from
 * the current episode toward the request, clamped to the list ends.
 */
internal fun focusEpisodeSmooth(
    season: Int,
    focusedEpisode: MutableIntState,
    episode: Int,
) {
    val episodes = CatalogRuntime.episodeNumbers(season)
    if (episodes.isEmpty()) return

    if (episodes.contains(episode)) {
        focusedEpisode.writeFocusedEpisode(episode)
        return
    }

    // An unknown focused episode gives index -1, which is coerced to 0 so stepping starts from the
    // first entry.
    val currentIndex = episodes
        .indexOf(focusedEpisode.readFocusedEpisode())
        .coerceAtLeast(0)

    // Direction compares episode numbers, not indices. For example, with [1,2,5], focus 2 and
    // request 4, 4 is not below 2, so index 1 becomes 2 and 5 is focused.
    val nextEpisode = if (episode < focusedEpisode.readFocusedEpisode()) {
        val previousIndex = (currentIndex - 1).coerceAtLeast(0)
        episodes.getOrElse(previousIndex) { episodes.first() }
    } else {
        val nextIndex = (currentIndex + 1).coerceAtMost(episodes.lastIndex)
        episodes.getOrElse(nextIndex) { episodes.last() }
    }

    focusedEpisode.writeFocusedEpisode(nextEpisode)
}

// Episodes form a 4-column grid; moving above the first row closes the episode list.
internal fun focusEpisodeGridVertical(
    season: Int,
    focusedEpisode: MutableIntState,
    showEpisodes: MutableState<Boolean>,
    direction: Int,
) {
    val episodes = CatalogRuntime.episodeNumbers(season)
    if (episodes.isEmpty()) return

    val itemCount = episodes.size
    val columns = 4
    val currentIndex =
        episodes.indexOf(focusedEpisode.readFocusedEpisode()).coerceAtLeast(0)
    // The column is kept. With 10 episodes and focus at index 5, direction -1 gives row 0 and
    // index 1, and +1 gives row 2 and index 9.
    val targetRow = currentIndex / columns + direction
    val targetIndex = targetRow * columns + currentIndex % columns

    // This is checked first, because a negative row yields a negative index that would otherwise
    // reach episodes[].
    if (targetRow < 0) {
        showEpisodes.writeShowEpisodes(false)
        return
    }

    // Moving down past a short last row does nothing. In the example, index 7 with +1 targets 11
    // and is ignored.
    if (targetIndex >= itemCount) return

    focusedEpisode.writeFocusedEpisode(episodes[targetIndex])
}

internal fun preloadImage(imageLoader: ImageLoader, context: Context, url: String) {
    // The request has no target; enqueue starts the load in the background and returns without
    // waiting.
    imageLoader.enqueue(ImageRequest.Builder(context).data(url).build())
}
