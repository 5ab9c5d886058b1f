/*
 * Animates the description scroll 220 pixels back up, stopping at the top, as a suspend function
 * object callers can launch.
 */
package com.dallara.spplayer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class DescriptionScrollUp(
    private val descriptionScrollState: ScrollState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        descriptionScrollState.animateScrollTo((descriptionScrollState.value - 220).coerceAtLeast(0))
    }
}
