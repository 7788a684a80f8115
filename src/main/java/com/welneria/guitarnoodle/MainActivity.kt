package com.welneria.guitarnoodle

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.health.CrashGuard
import com.welneria.guitarnoodle.learning.SharedLinks
import com.welneria.guitarnoodle.ui.screens.RecoveryScreen
import com.welneria.guitarnoodle.ui.theme.GuitarNoodleTheme

class MainActivity : ComponentActivity() {
    // Text shared into the app arrives as an ACTION_SEND text intent; hand its text to the SharedLinks bus.
    private fun takeSharedLink(i: Intent?) {
        // A null intent, action or MIME type fails this check, so only text shares reach the bus.
        if (i?.action == Intent.ACTION_SEND && i.type?.startsWith("text/") == true) {
            SharedLinks.offer(i.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
    // An intent delivered while the app is already running lands in onNewIntent.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); takeSharedLink(intent) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs(this)
        // Crash report left by the previous launch, if any.
        val startupCrash = CrashGuard.consume(this)
        takeSharedLink(intent) // handle a link that launched the app
        // The crash report is read before composing, so the first frame already chooses recovery
        // or the app.
        setContent {
            GuitarNoodleTheme {
                // Lets the user move past the recovery screen back into the app this session.
                var dismissedRecovery by remember { mutableStateOf(startupCrash) }
                // Copied into a local val because a delegated property can't be smart-cast to
                // non-null.
                val crash = dismissedRecovery
                if (crash != null) {
                    // Clearing the state recomposes this block into `App`.
                    RecoveryScreen(crash) { dismissedRecovery = null }
                } else {
                    App(prefs)
                }
            }
        }
    }
}
