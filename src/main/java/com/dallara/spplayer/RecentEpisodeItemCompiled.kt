/*
 * Draws one episode row of the recently watched list. It looks up the RecentEpisode by index,
 * builds its title through epTitle, and marks it focused when the shared selected index equals
 * index + 1. It then passes all of this to RecentEpisodeCard. The click handler is kept in the
 * composer's remembered slot and is rebuilt only when onSelect or the item changes.
 */
package com.dallara.spplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import coil.ImageLoader

internal class RecentEpisodeItemCompiled(
    private val recentEpisodes: List<RecentEpisode>,
    private val imageLoader: ImageLoader,
    private val epTitle: Function2<Int, Int, String>,
    private val onSelect: Function2<Int, Int, Unit>,
    private val selected: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        sourceInformation(composer, "C205@7344L91,198@6966L491:RecentPanel.kt#dc1aqd")
        // If the caller has not set the bits in 48, 32 is added when the composer reports a
        // changed index and 16 otherwise.
        if ((changed and 48) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 144. With changed at 0 and an
        // unchanged index the value is 16, and 16 and 145 gives 16, so the body still runs.
        if ((changed and 145) == 144 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(967791710, changed, -1, "com.dallara.spplayer.RecentPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecentPanel.kt:196)")
            }
            val item = this.recentEpisodes.get(index)
            val imageLoader = this.imageLoader
            val textMain = item.season
            val textSub = item.episode
            val epTitle = this.epTitle.invoke(item.season, item.episode)
            val badge = item.positionMs
            // The back card holds selected index 0, so the episode at list index 2 is focused when
            // selected is 3.
            val focused = this.selected.intValue == index + 1
            composer.startReplaceGroup(377190429)
            sourceInformation(composer, "CC(remember):RecentPanel.kt#9igjgp")
            val invalid = composer.changed(this.onSelect) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // A new lambda is stored on first use, when the slot holds Composer.Empty, or when
            // onSelect or the item has changed.
            if (invalid || remembered === Composer.Empty) {
                val value: () -> Unit = { onSelect.invoke(item.season, item.episode) }
                composer.updateRememberedValue(value)
                remembered = value
            }
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            RecentEpisodeCard(imageLoader, textMain, textSub, epTitle, badge, focused, onClick, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
