/*
 * Animates the description scroll 220 pixels further down, clamped to its maximum, as a suspend
 * function object that callers can launch directly.
 */
package com.dallara.spplayer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class DescriptionScrollDown(
    private val descriptionScrollState: ScrollState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        descriptionScrollState.animateScrollTo(
            (descriptionScrollState.value + 220).coerceAtMost(descriptionScrollState.maxValue)
        )
    }
}
