package ru.lorrolia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import ru.lorrolia.app.app.LorroliaApp
import ru.lorrolia.app.app.navigation.DeepLinks
import ru.lorrolia.app.core.design.LorroliaTheme
import ru.lorrolia.app.core.network.LocalLorroliaRest

/** Hosts [LorroliaApp] and hands the link it was opened with to [DeepLinks.pending]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the same intent comes back; its link was handled the first time.
        if (savedInstanceState == null) takeLink(intent)
        setContent {
            LorroliaTheme {
                CompositionLocalProvider(LocalLorroliaRest provides (application as LorroliaApplication).rest) {
                    LorroliaApp()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeLink(intent)
    }

    private fun takeLink(intent: Intent?) {
        intent?.data?.let { DeepLinks.pending.value = it }
    }
}
