/*
 * Disposal result that undoes the player screen's window changes. It shows the system bars again,
 * lets the decor fit system windows, resets the display cutout mode to default and requests
 * portrait orientation. Nothing happens when the activity is null.
 */
package com.dallara.spplayer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Restores system bars, cutout mode and portrait orientation when the player screen is left. */
class MobilePlayerSystemBarsRestore(
    private val currentActivity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        currentActivity?.let { activity ->
            val window = activity.window
            WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(window, true)
            // The cutout mode attribute exists only from Android P onward, so older versions skip
            // this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val attrs = window.attributes
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                window.attributes = attrs
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
