/*
 * Draws the TV's settings side panel and turns D-pad presses into changes on it. SettingsPanel
 * remembers which view is open, the selected row in each view and the update status. It hands that
 * state, with the callbacks, to SettingsPanelKeyHandler, which edits it. Both lists are drawn from
 * that same state, so moving the selection or opening the about view recomposes the panel.
 * settingsPanelClickSelected runs the row that is selected when it is called. The update check
 * writes its progress into updateStatus, which shows as that row's subtitle.
 */
package com.dallara.spplayer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The TV's settings: six rows (0 close, 1 autoplay, 2 random mode, 3 view mode, 4 clear progress,
 * 5 about) and the about view (0 check for updates, 1 back), driven by the D-pad through
 * SettingsPanelKeyHandler.
 */
@Composable
fun SettingsPanel(
    autoplay: Boolean,
    randomMode: Boolean,
    hasProgress: Boolean,
    onAutoplayToggle: () -> Unit,
    episodeViewMode: EpisodeViewMode,
    onEpisodeViewModeToggle: () -> Unit,
    onRandomToggle: () -> Unit,
    onClearProgress: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // This scope belongs to the composition and is handed to the key handler; the update check is
    // launched in it.
    val scope = rememberCoroutineScope()
    val showAbout = remember { mutableStateOf(false) }
    val aboutSelected = remember { mutableIntStateOf(0) }
    // The list starts on row 1, autoplay, not on the close row. AppRulesTest's first OK press
    // therefore toggles autoplay.
    val selected = remember { mutableIntStateOf(1) }
    // This stays empty until an update check writes to it, and it is shown as the check row's
    // subtitle.
    val updateStatus = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    // Focus is asked for once, after a short delay. The Column holds the key handler and only
    // receives D-pad keys while it is focused. Any exception from requestFocus is swallowed
    // instead of crashing the panel.
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { focusRequester.requestFocus() }
    }

    // focusRequester comes before focusable so that requestFocus reaches this Column's focus
    // target. The handler is built again on each recomposition, so it sees the current hasProgress
    // and callbacks.
    Column(
        modifier = Modifier
            .focusRequester(focusRequester)
            .fillMaxHeight()
            .width(460.dp)
            .background(Color(0xF2111827))
            .border(1.dp, Color(0x33FFFFFF))
            .focusable()
            .onKeyEvent(
                SettingsPanelKeyHandler(
                    onClose, showAbout, aboutSelected, selected, scope, onAutoplayToggle, onRandomToggle,
                    onEpisodeViewModeToggle, hasProgress, onClearProgress, context, updateStatus
                )
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The about view replaces the main rows completely, and its highlight comes from
        // aboutSelected, not selected.
        if (showAbout.value) {
            Text("О приложении", color = Color.White, fontSize = 22.sp)
            // If the package info or its versionName cannot be read, only the app name is shown.
            Text(
                "SP Player ${runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()}",
                color = Color(0xFFD1D5DB),
                fontSize = 16.sp
            )
            // The subtitle is whatever UpdateCheck has written to updateStatus so far.
            SettingsPanelRow(Icons.Default.SystemUpdate, "Проверить обновления", updateStatus.value, aboutSelected.intValue == 0, false)
            SettingsPanelRow(Icons.AutoMirrored.Filled.ArrowBack, "Назад", "", aboutSelected.intValue == 1, false)
        } else {
            Text("Настройки", color = Color.White, fontSize = 22.sp)
            SettingsPanelRow(Icons.AutoMirrored.Filled.ArrowBack, "Назад", "Закрыть настройки", selected.intValue == 0, false)
            SettingsPanelRow(Icons.Default.Autorenew, "Автопереход", if (autoplay) "Вкл" else "Выкл", selected.intValue == 1, autoplay)
            SettingsPanelRow(Icons.Default.Shuffle, "После серии", if (randomMode) "Случайная" else "По порядку", selected.intValue == 2, randomMode)
            SettingsPanelRow(Icons.Default.GridView, "Вид каталога", if (episodeViewMode == EpisodeViewMode.ROW) "Лента" else "Сетка", selected.intValue == 3, false)
            // hasProgress is also passed as an extra argument. When it is false, the subtitle
            // tells the user there is nothing to reset.
            SettingsPanelRow(Icons.Default.DeleteSweep, "Сбросить прогресс", if (hasProgress) "" else "Нет прогресса", selected.intValue == 4, false, hasProgress)
            SettingsPanelRow(Icons.Default.Info, "О приложении", "", selected.intValue == 5, false)
        }
        Spacer(Modifier.height(8.dp))
        Text("↑/↓ — выбор · OK — изменить · Back — закрыть", color = Color(0xFF8F8F9D), fontSize = 13.sp)
    }
}

/**
 * Runs the selected row of the main list, or of the about view while it is open.
 */
internal fun settingsPanelClickSelected(
    scope: CoroutineScope,
    onClose: () -> Unit,
    onAutoplayToggle: () -> Unit,
    onRandomToggle: () -> Unit,
    onEpisodeViewModeToggle: () -> Unit,
    hasProgress: Boolean,
    onClearProgress: () -> Unit,
    showAbout: MutableState<Boolean>,
    aboutSelected: MutableIntState,
    selected: MutableIntState,
    context: Context,
    updateStatus: MutableState<String>,
) {
    // The about view is handled first and returns early, so the main list's index, still held in
    // selected, is never run as well.
    if (showAbout.value) {
        if (aboutSelected.intValue == 0) {
            // The check runs asynchronously in the panel's scope; this call returns at once, and
            // results arrive through updateStatus.
            scope.launch { UpdateCheck(context, updateStatus).invoke(this) }
        } else {
            showAbout.value = false
            // Leaving the about view selects row 5, the about row itself, so the highlight returns
            // to where the user left the list.
            selected.intValue = 5
        }
        return
    }
    // An index outside 0 to 5 matches no branch and does nothing.
    when (selected.intValue) {
        0 -> onClose()
        1 -> onAutoplayToggle()
        2 -> onRandomToggle()
        3 -> onEpisodeViewModeToggle()
        // Nothing to clear without progress.
        4 -> if (hasProgress) onClearProgress()
        5 -> {
            showAbout.value = true
            // Each opening of the about view starts again on the check row.
            aboutSelected.intValue = 0
        }
    }
}
