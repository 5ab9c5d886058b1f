package com.dallara.spplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row 0 of the recent list: the back card that closes the panel.
 */
internal class RecentPanelRecentPanelClosure4x1x1x1(
    private val onClose: () -> Unit,
    private val selected: MutableIntState
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C155@5649L317:RecentPanel.kt#dc1aqd")
        // Bit 0 clear with bit 4 set means the scope argument is unchanged, so when the composer
        // allows skipping the whole card is skipped.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1110241295, changed, -1, "com.dallara.spplayer.RecentPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecentPanel.kt:155)")
            }
            RecentPanelCard(
                "Назад",
                "Закрыть недавно смотрели",
                "",
                Icons.AutoMirrored.Filled.ArrowBack,
                this.selected.intValue == 0,
                this.onClose,
                composer,
                438
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
