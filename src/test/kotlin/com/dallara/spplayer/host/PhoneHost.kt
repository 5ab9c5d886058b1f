package com.dallara.spplayer.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dallara.spplayer.MobileMainActivity
import com.dallara.spplayer.RemoteCommand
import com.dallara.spplayer.RemotePlayerState
import com.dallara.spplayer.TvPairingSession
import com.dallara.spplayer.TvRemoteServer
import com.dallara.spplayer.stubs.CatalogStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The phone app's start command (README): runs MobileMainActivity in Robolectric against the
 * stand-in, performs the steps of -Dhost.steps (tap:TEXT or tap:#N for the Nth button without text,
 * type:TEXT or type:tvcode for the TV's code, wait:MS, back, scan for the TV's QR code or scan:PAYLOAD), writes a PNG of the screen after each step into -Dhost.out and
 * prints the texts on screen. It plays the TV too: a TvRemoteServer on loopback, handed to the
 * phone's NSD discovery as the LAN would, printing its code, QR payload and the commands it gets.
 * Not a test: asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneHost {
    /**
     * The TV's latest pairing session; "type:tvcode" and "scan" read it.
     */
    private var session: TvPairingSession? = null
    private var tvState = RemotePlayerState()

    /** The TV's side: what its player would do with each command. */
    private fun onTvCommand(command: RemoteCommand) {
        println("TV received: $command")
        tvState = when (command) {
            is RemoteCommand.OpenEpisode -> RemotePlayerState(
                true, command.season, command.episode, command.resumePositionMs, 120_000, true, false, false, System.currentTimeMillis()
            )
            RemoteCommand.TogglePlay -> tvState.copy(isPlaying = !tvState.isPlaying)
            is RemoteCommand.SeekTo -> tvState.copy(positionMs = command.positionMs)
            is RemoteCommand.SeekBy -> tvState.copy(positionMs = (tvState.positionMs + command.offsetMs).coerceIn(0, tvState.durationMs))
            else -> tvState
        }
    }

    @Test
    fun run() {
        // Steps are split on commas, so a TEXT cannot contain one.
        val steps = System.getProperty("host.steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val outDir = File(System.getProperty("host.out", "target/host-phone"))
        val context = ApplicationProvider.getApplicationContext<Application>()
        // the user allows the nearby-devices permission that discovery asks for
        shadowOf(context).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val tv = TvRemoteServer(
            context,
            onPairingSessionChanged = { new ->
                if (new != null && new.code != session?.code) {
                    // The QR carries the loopback host, which is where the server listens here.
                    println("TV pairing code: ${new.code}  QR: ${new.copy(host = "127.0.0.1").qrPayload}")
                }
                session = new
            },
            onPairedDeviceChanged = { println("TV paired device: ${it?.deviceName}") },
            onRemoteCommand = ::onTvCommand,
            getPlayerState = { tvState },
        )
        tv.start()
        // Read after tv.start(); throws if no tvId was stored.
        val tvId = context.getSharedPreferences("sp_remote_tv", Context.MODE_PRIVATE).getString("tvId", null)!!
        CatalogStandIn().start().use {
            val controller = Robolectric.buildActivity(MobileMainActivity::class.java).setup()
            val activity = controller.get()
            var handed = false
            fun settle(ms: Long) {
                HostSupport.run(ms, activity)
                val discovering = HostSupport.handTvToDiscovery(context, tvId)
                if (discovering && !handed) println("LAN: the TV's service was handed to the phone's discovery")
                // Reset whenever discovery stops, so a new discovery prints the line again.
                handed = discovering
                // Time for the phone to handle the found and resolved service.
                HostSupport.run(300, activity)
            }
            settle(3_000)
            HostSupport.report(0, "start", activity, outDir)
            steps.forEachIndexed { index, step ->
                when {
                    step.startsWith("tap:") -> if (!HostSupport.tap(activity, step.removePrefix("tap:"))) println("nothing to tap: $step")
                    step.startsWith("type:") -> {
                        // "type:tvcode" types the code the TV shows, as the user would read it off the TV
                        val text = step.removePrefix("type:").let { if (it == "tvcode") session?.code.orEmpty() else it }
                        if (!HostSupport.type(activity, text)) println("no text field: $step")
                    }
                    // A non-numeric wait throws.
                    step.startsWith("wait:") -> HostSupport.run(step.removePrefix("wait:").toLong(), activity)
                    step == "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    // Both "scan" and "scan:" send the TV's own QR payload.
                    step == "scan" || step.startsWith("scan:") -> scan(activity, step.removePrefix("scan").removePrefix(":")
                        .ifEmpty { session?.copy(host = "127.0.0.1")?.qrPayload.orEmpty() })
                    else -> println("unknown step: $step")
                }
                // Each step also hands the TV to any discovery started by that step.
                settle(1_000)
                HostSupport.report(index + 1, step, activity, outDir)
            }
            // The activity is torn down while the TV server still runs.
            controller.pause().stop().destroy()
        }
        tv.stop()
    }

    /** Hands the QR scanner that the phone started a scanned payload, as the camera would. */
    private fun scan(activity: Activity, payload: String) {
        // Consumes the request, so a second scan needs the scanner to be opened again.
        val request = shadowOf(activity).nextStartedActivityForResult
        if (request == null) {
            println("the QR scanner is not open")
            return
        }
        println("scanner returns: $payload")
        // The payload goes in the "SCAN_RESULT" extra, which the scanner's result is read from.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", payload))
    }
}
