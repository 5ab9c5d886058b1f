/*
 * Compose content for the pairing button. It reads pairingInProgress on each composition and shows
 * a small white spinner, a spacer and a connecting label while the value is true, or just the
 * connect label otherwise.
 */
package com.dallara.spplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Content of the pairing button: a spinner while pairing, then the label. */
internal class PairButtonContent(
    private val pairingInProgress: MutableState<Boolean>,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // Reading the state value here makes this content recompose when pairing starts or ends.
        if (pairingInProgress.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(if (pairingInProgress.value) "Подключаемся…" else "Подключиться")
    }
}
