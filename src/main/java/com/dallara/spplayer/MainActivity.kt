package com.dallara.spplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The TV app's start: runs the remote-control server and shows App().
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemoteControlRuntime.initialize(this, isTv = true)
        setContent { App() }
    }
}
