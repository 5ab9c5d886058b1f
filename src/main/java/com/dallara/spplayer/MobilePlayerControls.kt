/*
 * Draws the player's seek bar, a row of transport buttons and a row of mode and info buttons, and
 * turns taps into ExoPlayer calls and writes to state holders that the caller creates and shares
 * with it. Reads of those holders during composition cause recomposition when they change. The
 * random and autoplay flags are plain Booleans, fixed for each instance, so their labels change
 * only when the caller builds the panel again after its toggle callback runs.
 */
package com.dallara.spplayer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

// Bottom control panel of the mobile player, shown inside an AnimatedVisibility.
internal class MobilePlayerControls(
    private val player: ExoPlayer,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
    private val onProgressSave: (Int, Int, Long, Long) -> Unit,
    private val season: Int,
    private val episode: Int,
    private val onNextEpisode: () -> Unit,
    private val centerHintIcon: MutableState<ImageVector?>,
    private val centerHint: MutableState<String?>,
    private val centerHintNonce: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val playbackFinished: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val randomMode: Boolean,
    private val onRandomToggle: () -> Unit,
    private val autoplay: Boolean,
    private val onAutoplayToggle: () -> Unit,
    private val infoVisible: MutableState<Boolean>
) {

    /**
     * Composes the whole panel. The AnimatedVisibilityScope parameter lets the panel be called
     * from inside an AnimatedVisibility block.
     */
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // Cutout and navigation-bar padding come before the fixed 16/10 dp padding, so the fixed
        // margins are added on top of the system insets.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .displayCutoutPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Gets the current position and duration as values, so the bar redraws whenever either
            // state changes, and a seek target in milliseconds comes back through the lambda.
            MobilePlayerProgressBar(
                positionMs.longValue,
                durationMs.longValue,
                { target ->
                    player.seekTo(target)
                    // Writes the target straight into the shared position so the bar shows it at
                    // once instead of the old value until the position is next updated.
                    positionMs.longValue = target
                    // Sets the shared visibility flag to true after a seek, so seeking counts as
                    // activity on the panel.
                    controlsVisible.value = true
                }
            )
            Spacer(Modifier.height(14.dp))
            // SpaceEvenly splits the free width equally around the four round buttons.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // A step of -10_000 ms is ten seconds back, and the label uses the minus sign
                // character; the hint holders and nonce are passed so the step can show a centre
                // hint.
                PlayerRoundButton(Icons.Default.Replay10, "\u221210", onClick = { seekBy(player, centerHintIcon, centerHint, centerHintNonce, -10_000L) })
                // The icon follows isPlaying: Pause while playing, PlayArrow otherwise. The
                // description text stays the same in both cases.
                PlayerRoundButton(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, "Пауза", primary = true, onClick = { togglePlay(player, centerHintIcon, centerHint, centerHintNonce, isPlaying) })
                PlayerRoundButton(Icons.Default.Forward10, "+10", onClick = { seekBy(player, centerHintIcon, centerHint, centerHintNonce, 10_000L) })
                // goNext gets the save callback, the season and episode numbers, every end and
                // loading flag, and both position states, so it can act on all of them at once.
                PlayerRoundButton(Icons.Default.SkipNext, "Далее", onClick = {
                    goNext(onNextEpisode, player, onProgressSave, season, episode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs)
                })
            }
            Spacer(Modifier.height(7.dp))
            // Each of the three buttons has weight 1f, so each gets a third of the width left
            // after the two 6 dp gaps.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The hint shows the label opposite to the randomMode this instance holds, so
                // randomMode true gives "По порядку".
                MobileActionButton(
                    Icons.Default.Shuffle,
                    if (randomMode) "Рандом" else "По порядку",
                    modifier = Modifier.weight(1f),
                    active = randomMode,
                    onClick = {
                        onRandomToggle()
                        showHint(centerHintIcon, centerHint, centerHintNonce, Icons.Default.Shuffle, if (randomMode) "По порядку" else "Рандом")
                    }
                )
                // Follows the same pattern as the shuffle button: when autoplay is true, the hint
                // reads "Авто выкл".
                MobileActionButton(
                    Icons.Default.Autorenew,
                    if (autoplay) "Авто вкл" else "Авто выкл",
                    modifier = Modifier.weight(1f),
                    active = autoplay,
                    onClick = {
                        onAutoplayToggle()
                        showHint(centerHintIcon, centerHint, centerHintNonce, Icons.Default.Autorenew, if (autoplay) "Авто выкл" else "Авто вкл")
                    }
                )
                // Only sets infoVisible to true; this panel never sets it back to false.
                MobileActionButton(
                    Icons.Default.History,
                    "Описание",
                    modifier = Modifier.weight(1f),
                    onClick = { infoVisible.value = true }
                )
            }
        }
    }
}
