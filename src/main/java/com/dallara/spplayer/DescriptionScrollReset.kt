/*
 * Jumps the description scroll straight back to the top without animation, as a suspend function
 * object callers can launch.
 */
package com.dallara.spplayer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class DescriptionScrollReset(
    private val descriptionScrollState: ScrollState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        descriptionScrollState.scrollTo(0)
    }
}
