/*
 * Turns key presses into navigation for a settings panel that has a nested about view. The handler
 * is a (KeyEvent) -> Boolean function over Compose state owned by the caller. selected indexes the
 * main list (0..5), aboutSelected indexes the about view (0..1), and showAbout decides which of
 * the two gets keys. Confirm keys in both views go to settingsPanelClickSelected with every
 * callback and state.
 */
package com.dallara.spplayer

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope

internal class SettingsPanelKeyHandler(
    private val onClose: () -> Unit,
    private val showAbout: MutableState<Boolean>,
    private val aboutSelected: MutableIntState,
    private val selected: MutableIntState,
    private val scope: CoroutineScope,
    private val onAutoplayToggle: () -> Unit,
    private val onRandomToggle: () -> Unit,
    private val onEpisodeViewModeToggle: () -> Unit,
    private val hasProgress: Boolean,
    private val onClearProgress: () -> Unit,
    private val context: Context,
    private val updateStatus: MutableState<String>
) : (KeyEvent) -> Boolean {

    /**
     * Returns true when the key was used, so the caller can stop it from going on.
     */
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // Only key-down counts, so a single press does not act twice on down and up.
        if (event.type != KeyEventType.KeyDown) return false

        if (showAbout.value) {
            when (event.key) {
                Key.DirectionUp -> {
                    // Clamped to 0..1. Pressing up at 0 stays at 0.
                    aboutSelected.value = (aboutSelected.value - 1).coerceAtLeast(0)
                    handled = true
                }
                Key.DirectionDown -> {
                    aboutSelected.value = (aboutSelected.value + 1).coerceAtMost(1)
                    handled = true
                }
                Key.Back, Key.DirectionLeft -> {
                    showAbout.value = false
                    // Leaving the about view puts the main selection on index 5, the bottom of its
                    // range.
                    selected.value = 5
                    handled = true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // Gets the same arguments as the main list's confirm, so the shared routine
                    // decides what the current selection does.
                    settingsPanelClickSelected(scope, onClose, onAutoplayToggle, onRandomToggle, onEpisodeViewModeToggle, hasProgress, onClearProgress, showAbout, aboutSelected, selected, context, updateStatus)
                    handled = true
                }
                // The about view consumes every other key as well
                else -> handled = true
            }
        } else {
            when (event.key) {
                Key.DirectionUp -> {
                    // Clamped to 0..5. For example, selected 5 plus Down gives 6, which is coerced
                    // back to 5.
                    selected.value = (selected.value - 1).coerceAtLeast(0)
                    handled = true
                }
                Key.DirectionDown -> {
                    selected.value = (selected.value + 1).coerceAtMost(5)
                    handled = true
                }
                // Left closes the panel, just like Back.
                Key.DirectionLeft -> {
                    onClose()
                    handled = true
                }
                Key.Back -> {
                    onClose()
                    handled = true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    settingsPanelClickSelected(scope, onClose, onAutoplayToggle, onRandomToggle, onEpisodeViewModeToggle, hasProgress, onClearProgress, showAbout, aboutSelected, selected, context, updateStatus)
                    handled = true
                }
            }
        }
        // In the main list, unlisted keys stay false, so other handlers still receive them.
        return handled
    }
}
