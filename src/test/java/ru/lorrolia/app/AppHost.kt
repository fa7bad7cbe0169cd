package ru.lorrolia.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in its host: Robolectric launches LorroliaApplication and MainActivity from the manifest, against
 * the stand-in server, and this prints what the screen holds once the session check has run. Not a test: the
 * README's start command runs it by name.
 */
@RunWith(StandInRunner::class)
class AppHost {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("LorroliaApplication against ${StandIn.url}")
        compose.waitUntil(10_000) { compose.onRoot().printToString().contains("Text") }
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
