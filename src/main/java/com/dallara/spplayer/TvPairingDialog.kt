/*
 * Shows a fixed-size TV dialog for pairing a phone as a remote: it shows a QR payload, a short
 * code with a live countdown, and whether a device is already paired. Session and paired-device
 * state come from StateFlows on RemoteControlRuntime, so the UI recomposes whenever the runtime
 * publishes a new value. On entry it asks the runtime for a fresh pairing session, focuses its
 * root so D-pad keys reach it, and then ticks a clock every second. OK/Enter asks for a new code,
 * and Back or Left calls onClose.
 */
package com.dallara.spplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The caller owns visibility: this composable never hides itself and only calls onClose on Back or
 * Left, leaving removal from composition to the caller.
 */
@Composable
fun TvPairingDialog(
    onClose: () -> Unit
) {
    // A null session means no code or QR is available yet, and the screen then shows placeholders.
    val pairingSession by RemoteControlRuntime.tvPairingSession.collectAsState()
    val pairedDevice by RemoteControlRuntime.pairedRemoteDevice.collectAsState()
    // Holds a wall-clock snapshot in milliseconds that the effect below refreshes each second;
    // reading it in the countdown math is what makes the seconds label recompose.
    var now by remember {
        mutableLongStateOf(System.currentTimeMillis())
    }

    val focusRequester = remember { FocusRequester() }

    // Catches system back dispatch so the press closes only this dialog and not the hosting
    // activity.
    BackHandler {
        onClose()
    }

    // Keyed on Unit, so it runs once each time the dialog enters composition and is cancelled when
    // it leaves, which is what ends the otherwise endless loop.
    LaunchedEffect(Unit) {
        // Each opening requests a new session, so a reopened dialog never relies on an old code.
        RemoteControlRuntime.refreshTvPairing()

        // The short wait lets the Box with focusRequester get composed and attached first;
        // requesting focus on an unattached FocusRequester fails in Compose.
        delay(100L)
        focusRequester.requestFocus()

        // Reaching zero does not renew the code here; in this file only opening the dialog and
        // OK/Enter call refreshTvPairing.
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000L)
        }
    }

    // Copied into a local val because a delegated property cannot be smart-cast after the null
    // check below.
    val session = pairingSession
    val qrPayload = session?.qrPayload
    // Integer division rounds down and negatives are clamped, e.g. expiresAt - now = 59_500 gives
    // 59, and -2_000 gives 0.
    val secondsLeft = if (session == null) {
        0
    } else {
        ((session.expiresAt - now).coerceAtLeast(0L) / 1_000L).toInt()
    }

    // The root must be focusable and hold the focus request, or D-pad events would never reach
    // onKeyEvent.
    Box(
        modifier = Modifier
            .width(940.dp)
            .height(470.dp)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false

                // Only KeyDown is handled, so each press acts once; key-up events are returned
                // unconsumed.
                when (event.key) {
                    // Back и DPAD_LEFT закрывают только pairing dialog.
                    Key.Back,
                    Key.DirectionLeft -> {
                        onClose()
                        true
                    }

                    // The code and QR update on the next value of tvPairingSession, not right away
                    // from this call.
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.NumPadEnter -> {
                        RemoteControlRuntime.refreshTvPairing()
                        true
                    }

                    else -> true
                }
            }
            .background(
                Brush.verticalGradient(listOf(Color(0xFF151E2D), Color(0xFF0B101A))),
                RoundedCornerShape(34.dp)
            )
            .border(
                width = 1.dp,
                color = Color(0x55FFFFFF),
                shape = RoundedCornerShape(34.dp)
            )
            .padding(30.dp)
    ) {
        // The weight modifiers below work only inside Row/Column scopes; the lower Row takes all
        // height left under the header.
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = "Подключение телефона",
                        color = Color.White,
                        fontSize = 31.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = "Откройте сканер в приложении или введите код вручную",
                        color = Color(0xFF9CA3AF),
                        fontSize = 15.sp
                    )
                }

                // This hint must match the key handling above; if the key mapping changes, update
                // this text too.
                Text(
                    text = "Back — закрыть  ·  OK — новый код",
                    color = Color(0xFF7C879A),
                    fontSize = 13.sp
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(30.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A white square behind the QR gives it a light background on the dark dialog.
                Box(
                    modifier = Modifier
                        .size(300.dp)
                        .background(Color.White, RoundedCornerShape(28.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Falls back to a text placeholder while there is no session or the session
                    // has no QR payload.
                    if (qrPayload != null) {
                        RemoteQrCode(
                            payload = qrPayload,
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                        )
                    } else {
                        Text(
                            text = "QR-код временно недоступен",
                            color = Color(0xFF374151),
                            fontSize = 14.sp
                        )
                    }
                }

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    Text(
                        text = "Код подключения",
                        color = Color(0xFF9CA3AF),
                        fontSize = 15.sp
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // Splits the code into groups of three for reading from a distance, e.g.
                    // "123456" becomes "123 456"; with no session or code, dashes are shown.
                    Text(
                        text = session
                            ?.code
                            ?.chunked(3)
                            ?.joinToString(" ")
                            ?: "— — —",
                        color = Color.White,
                        fontSize = 52.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 3.sp
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFFFF8A2A)
                        )

                        Spacer(modifier = Modifier.width(7.dp))

                        // Shows 0 when there is no session, because secondsLeft is 0 then.
                        Text(
                            text = "Код действует ещё $secondsLeft сек.",
                            color = Color(0xFFFF8A2A),
                            fontSize = 14.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    // The border color, icon, tint and title below all switch on the same
                    // pairedDevice null check, so they always agree with each other.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xAA111827), RoundedCornerShape(22.dp))
                            .border(
                                width = 1.dp,
                                color = if (pairedDevice != null) {
                                    Color(0x6656E39F)
                                } else {
                                    Color(0x33FFFFFF)
                                },
                                shape = RoundedCornerShape(22.dp)
                            )
                            .padding(18.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = if (pairedDevice != null) {
                                    Icons.Default.CheckCircle
                                } else {
                                    Icons.Default.PhoneAndroid
                                },
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = if (pairedDevice != null) {
                                    Color(0xFF56E39F)
                                } else {
                                    Color(0xFFFF8A2A)
                                }
                            )

                            Spacer(modifier = Modifier.width(12.dp))

                            Column {
                                Text(
                                    text = if (pairedDevice != null) {
                                        "Устройство запомнено"
                                    } else {
                                        "Телефон пока не привязан"
                                    },
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )

                                // When no device is paired, a hint takes the place of the device
                                // name.
                                Text(
                                    text = pairedDevice?.deviceName
                                        ?: "После первой привязки повторный QR не понадобится",
                                    color = Color(0xFFB5BECD),
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(18.dp))

                    Text(
                        text = "Оба устройства должны находиться в одной локальной сети.",
                        color = Color(0xFF9CA3AF),
                        fontSize = 14.sp
                    )

                    Spacer(modifier = Modifier.height(7.dp))

                    // States the two ways a scan can go, which helps users who scanned with the
                    // wrong app.
                    Text(
                        text = "Обычная камера откроет страницу скачивания APK. Сканер внутри приложения подключит телефон к ТВ.",
                        color = Color(0xFF7C879A),
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}
