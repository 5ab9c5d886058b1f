/*
 * Composable row content for a reconnect button that reads a pairingInProgress flag, the same kind
 * of state ReconnectTv and PairByQrCode raise during their calls.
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

internal class ReconnectButtonContent(
    val pairingInProgress: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // While busy, a small white spinner and a 10dp spacer come before the label; otherwise
        // only the label shows.
        if (pairingInProgress.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(10.dp))
        }
        // The label switches between a searching message and a connect-again prompt on the same
        // flag, and reading it here makes any change recompose the button.
        Text(
            text = if (pairingInProgress.value) {
                "Ищем телевизор…"
            } else {
                "Подключиться снова"
            }
        )
    }
}
