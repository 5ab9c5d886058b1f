/*
 * Draws the back card of the recently watched panel. The card is highlighted when the shared
 * selected index is 0, and onClose is passed in as its action.
 */
package com.dallara.spplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class RecentBackItem(
    private val onClose: () -> Unit,
    private val selected: MutableIntState
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Index 0 belongs to this card, which is why the episode items compare the selection
        // against index + 1.
        RecentPanelCard(
            "Назад",
            "Закрыть недавно смотрели",
            "",
            Icons.AutoMirrored.Filled.ArrowBack,
            selected.intValue == 0,
            onClose
        )
    }
}
