/*
 * Draws a full-screen animated splash shown while the catalog loads: a gradient backdrop with
 * drifting snow dots, a glowing title, rotating colored quotes, a sliding progress highlight and a
 * dotted status label. Two integer states are stepped by endless coroutines started in
 * LaunchedEffect. One infinite transition drives both the snow drift and the progress highlight,
 * so the two share a 2600 ms cycle. The loops run until the composable leaves composition and its
 * effects are cancelled.
 */
package com.dallara.spplayer

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun AppLoadingScreen() {
    // Number of trailing dots in the status label, cycling 0 to 3.
    var dots by remember { mutableIntStateOf(0) }
    // The starting quote is drawn from 0 to 4. The rotation effect then steps through all six
    // entries.
    var quoteIndex by remember { mutableIntStateOf(Random.nextInt(5)) }
    val quotes = listOf(
        "«Уважайте мой авторитет!»" to Color(0xFFFF4444),
        "«О боже, они убили Кенни!»" to Color(0xFFFF8A2A),
        "«Это самое серьёзное!»" to Color(0xFFFF4444),
        "«Чувак, это просто дичь...»" to Color(0xFF60A5FA),
        "«Я единственный нормальный здесь?»" to Color(0xFF4ADE80),
        "«Скоро начнётся, чувак...»" to Color(0xFFFF8A2A),
    )

    val infinite = rememberInfiniteTransition(label = "loading")
    // Linear ramp from 0 to 120 that jumps back to 0 every 2600 ms. It serves as both the snow
    // drop distance in dp and the progress highlight position.
    val snowOffset by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 120f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600),
            repeatMode = RepeatMode.Restart,
        ),
        label = "snowOffset",
    )
    // Pulses between 0.3 and 0.8 and back every 1200 ms each way, setting the title glow strength.
    val glowAlpha by infinite.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )

    // Keyed on Unit, so each loop starts once per entry into composition. The loop ends when that
    // coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) { delay(400); dots = (dots + 1) % 4 }
    }
    LaunchedEffect(Unit) {
        // Wraps with the list size, so an index of 5 returns to 0 two seconds later.
        while (true) { delay(2000); quoteIndex = (quoteIndex + 1) % quotes.size }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF03080F),
                        Color(0xFF0A1220),
                        Color(0xFF03080F),
                    ),
                ),
            ),
    ) {
        // Falling snowflakes spread over the screen, shifted down by the looping offset
        repeat(41) { index ->
            val x = ((index * 79) + 13) % 1280
            // The base row is spread over 0 to 719, and the drift adds up to 119 after truncation.
            // Wrapping at 760 sends low flakes back to the top. For example, index 20 has base
            // 1067 % 720 = 347; a drift of 119 puts it at 466. A base of 700 with the same drift
            // becomes 819 % 760 = 59.
            val y = (((index * 53) + 7) % 720 + snowOffset.toInt()) % 760
            // The check on 4 runs first, so index 12 gets 4 dp even though it is also a multiple
            // of 3.
            val size = when {
                index % 4 == 0 -> 4.dp
                index % 3 == 0 -> 3.dp
                else -> 2.dp
            }
            // A corner radius of 50 percent turns each square into a dot. Multiples of 3 are drawn
            // brighter.
            Box(
                modifier = Modifier
                    .offset(x = x.dp, y = y.dp)
                    .size(size)
                    .background(
                        Color.White.copy(alpha = if (index % 3 == 0) 0.9f else 0.4f),
                        RoundedCornerShape(50),
                    ),
            )
        }

        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Children of a Box draw in order, so the faint copy sits behind the white title.
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = "SOUTH PARK",
                    color = Color(0xFFFF8A2A).copy(alpha = glowAlpha * 0.3f),
                    fontSize = 58.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.graphicsLayer {
                        // graphicsLayer scales only the drawing, not the measured size. The glow
                        // spreads past the title without moving the layout, and its alpha stays
                        // between 0.09 and 0.24.
                        scaleX = 1.08f
                        scaleY = 1.08f
                    },
                )
                Text(
                    text = "SOUTH PARK",
                    color = Color.White,
                    fontSize = 58.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "T V   P L A Y E R",
                color = Color(0xFFFF8A2A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp,
            )

            Spacer(Modifier.height(48.dp))
            // Each two-second index change crossfades the old and new quotes over 500 ms.
            AnimatedContent(
                targetState = quoteIndex,
                transitionSpec = {
                    fadeIn(animationSpec = tween(500)).togetherWith(
                        fadeOut(animationSpec = tween(500))
                    )
                },
                label = "quote",
            ) { idx ->
                val (quote, color) = quotes[idx]
                // The fixed 28 dp height keeps the elements below in place when quotes of
                // different lengths swap in.
                Text(
                    text = quote,
                    color = color,
                    fontSize = 17.sp,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 52.dp).height(28.dp),
                )
            }

            Spacer(Modifier.height(28.dp))
            // Indeterminate progress bar: a gradient highlight sliding across the track
            Box(
                modifier = Modifier
                    .width(340.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0x33FFFFFF)),
            ) {
                // translationX is in pixels and runs from 0 × 2.8 − 130 = −130 to 120 × 2.8 − 130
                // = 206. The highlight therefore starts hidden left of the track, and the parent's
                // clip cuts off whatever lies outside the rounded bar.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(130.dp)
                        .graphicsLayer { translationX = snowOffset * 2.8f - 130f }
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, Color(0xFFFF8A2A), Color.Transparent),
                            ),
                            RoundedCornerShape(999.dp),
                        ),
                )
            }
            Spacer(Modifier.height(16.dp))
            // With dots going 0, 1, 2, 3, the label shows no dots up to three dots, then starts
            // over.
            Text("загружаем каталог" + ".".repeat(dots), color = Color(0xFF8B9AB0), fontSize = 16.sp)
        }
    }
}
