/*
 * Chooses the runtime permission the remote feature needs on the running Android version and
 * checks whether it is granted.
 */
package com.dallara.spplayer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object RemotePermissions {
    fun requiredPermissions(): Array<String> {
        return when {
            // API 37 and above uses a raw local-network permission string; API 33 up to 36 uses
            // NEARBY_WIFI_DEVICES.
            Build.VERSION.SDK_INT >= 37 -> arrayOf(ACCESS_LOCAL_NETWORK)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
            else -> emptyArray()
        }
    }

    /**
     * On older versions the array is empty, so all returns true.
     */
    fun isGranted(context: Context): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    private const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
}
