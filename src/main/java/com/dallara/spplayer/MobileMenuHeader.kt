/*
 * Builds the header row of a lazy menu list: a title column on the left and three circular buttons
 * on the right. The TV button forwards to the caller's callback and is passed tvConnected, while
 * the history and settings buttons only set shared MutableState flags to true. Code reading
 * recentVisible or settingsVisible sees that change, and nothing here sets them back to false.
 */
package com.dallara.spplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Menu header: title block followed by the TV, history and settings buttons.
internal class MobileMenuHeader internal constructor(
    private val tvConnected: Boolean,
    private val onOpenTvRemote: () -> Unit,
    private val recentVisible: MutableState<Boolean>,
    private val settingsVisible: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title column all the width the buttons and spacers leave, which
            // pushes them to the end of the row.
            Column(Modifier.weight(1f)) {
                Text("SOUTH PARK", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
                Text("смотреть без лишней боли", color = Color(0xFFFF8A2A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            CircleIconButton(Icons.Default.Tv, tvConnected, onOpenTvRemote)
            // Fixed 10 dp gaps go only between the buttons, not between the title column and the
            // first button.
            Spacer(Modifier.width(10.dp))
            // The second argument is always false for history and settings, while the TV button
            // gets the live tvConnected value.
            CircleIconButton(Icons.Default.History, false) { recentVisible.value = true }
            Spacer(Modifier.width(10.dp))
            CircleIconButton(Icons.Default.Settings, false) { settingsVisible.value = true }
        }
    }
}
