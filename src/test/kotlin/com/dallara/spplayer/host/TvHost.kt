package com.dallara.spplayer.host

import android.view.KeyEvent
import com.dallara.spplayer.MainActivity
import com.dallara.spplayer.stubs.CatalogStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The TV app's start command (README): runs MainActivity in Robolectric against the stand-in, performs
 * the steps of -Dhost.steps (up, down, left, right, enter, back, play, wait:MS), writes a PNG of the
 * screen after each step into -Dhost.out and prints the texts on screen. Not a test: asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvHost {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP,
        "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "enter" to KeyEvent.KEYCODE_DPAD_CENTER,
        "back" to KeyEvent.KEYCODE_BACK,
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    )

    @Test
    fun run() {
        // Steps are split on commas; unlike the phone, "back" here is a key press.
        val steps = System.getProperty("host.steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val outDir = File(System.getProperty("host.out", "target/host-tv"))
        CatalogStandIn().start().use { standIn ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Focus before the first frame, so the first key lands in the activity.
            HostSupport.focusTop(activity)
            HostSupport.run(3_000, activity)
            HostSupport.report(0, "start", activity, outDir)
            steps.forEachIndexed { index, step ->
                val code = keys[step]
                when {
                    code != null -> {
                        HostSupport.press(activity, code)
                        // A key gets 800 ms to settle. A wait step gets only its own time.
                        HostSupport.run(800, activity)
                    }
                    step.startsWith("wait:") -> HostSupport.run(step.removePrefix("wait:").toLong(), activity)
                    else -> println("unknown step: $step")
                }
                HostSupport.report(index + 1, step, activity, outDir)
            }
            activity.finish()
            println("stand-in requests: ${standIn.requests}")
        }
    }
}
