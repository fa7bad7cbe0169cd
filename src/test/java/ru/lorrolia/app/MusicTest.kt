/*
 * Exercises the app's music feature against the test server. A level-2 account adds a picked audio
 * file, plays it, reaches it again from the chat list's strip and deletes it; in another test it
 * saves the track to the phone and plays it from the start-up error screen while the server
 * process is frozen. A level-1 account gets no music entry. Picking a file is faked by registering
 * an in-memory WAV with Robolectric's content resolver and answering the activity's GET_CONTENT
 * request with its Uri. Tests that play audio bind the music service by hand first, and
 * stopThePlayer tears the player and service down after each test.
 */
package ru.lorrolia.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.time.Duration
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.lorrolia.app.feature.music.LorroliaMusicService
import ru.lorrolia.app.feature.music.LorroliaMusicPlayer

/** Music: the library and player for level-2 accounts, the chat list's strip, the 403 for level 1. */
@RunWith(StandInRunner::class)
class MusicTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** A short silent WAV, as a file picked from the device would be. */
    private fun pickedTrack(): Uri {
        val data = ByteArray(8000)
        // This is a 44-byte little-endian PCM WAV header: the RIFF size is 36 plus the data size
        // (the file minus its first 8 bytes), then format 1, one channel, 8000 samples and 8000
        // bytes a second, block align 1, 8 bits a sample, then the data length, so the 8000 data
        // bytes last one second.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(data.size)
        }.array()
        // nanoTime makes each Uri unique in practice, so a stream registered by an earlier call is
        // not read again by a later one.
        val uri = Uri.parse("content://media.example/audio/${System.nanoTime()}")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(header + data))
        return uri
    }

    private var service: LorroliaMusicService? = null

    /** The player and the service's media session are process-wide: they go with the test. */
    @After
    fun stopThePlayer() {
        // The player is stopped first and the main looper idled so queued work runs before the
        // service is destroyed.
        LorroliaMusicPlayer.stop()
        shadowOf(Looper.getMainLooper()).idle()
        service?.onDestroy()
    }

    /** The player's controller binds to the music service; Robolectric binds only registered services. */
    private fun bindMusicService() {
        // setupService creates the service and runs onCreate; the binder its onBind returns for
        // the session-service action is registered for its ComponentName, so a bindService call
        // for that component gets it.
        val service = Robolectric.setupService(LorroliaMusicService::class.java).also { service = it }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LorroliaMusicService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    /** Signs [me] in, opens Music from the chat list's strip and adds a picked track; returns its row on the server. */
    private fun openMusicAndAddATrack(me: Accounts.Account): Pair<ActivityScenario<MainActivity>, JSONObject> {
        signIn(me)
        val scenario = launchApp()
        compose.waitForText("Моя музыка")
        compose.onNodeWithTag("dialogs_music_strip").performClick()
        compose.waitForText("Пока нет треков")

        // The tap makes the activity start a GET_CONTENT picker for a result; that pending request
        // is answered with RESULT_OK and the registered Uri, as a device picker would.
        compose.onNodeWithContentDescription("Добавить трек").performClick()
        val uri = pickedTrack()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForText("Треков: 1")
        // The row is read from the server rather than the screen, so the caller gets the title and
        // storageKey the server assigned; with one track it is at index 0.
        return scenario to Accounts.call("GET", "music/tracks", token = me.token).getJSONArray("tracks").getJSONObject(0)
    }

    /** Runs [block] with the stand-in (the node process this JVM started) stopped: the server does not answer. */
    private fun withServerUnreachable(block: () -> Unit) {
        val node = ProcessHandle.current().children()
            .filter { it.info().command().orElse("").endsWith("node") }.findFirst().get()
        // SIGSTOP freezes the server without closing its sockets, so requests hang rather than
        // being refused; CONT in finally resumes it even when block fails, so later tests still
        // have a server.
        fun signal(name: String) = check(ProcessBuilder("kill", "-$name", node.pid().toString()).start().waitFor() == 0)
        signal("STOP")
        try {
            block()
        } finally {
            signal("CONT")
        }
    }

    @Test
    fun levelTwoAddsPlaysAndRemovesATrack() {
        bindMusicService()
        val me = Accounts.level2()
        val (_, track) = openMusicAndAddATrack(me)
        val title = track.getString("title")

        // Playing it puts it in the player panel and, back in the chat list, in the music strip.
        compose.onNodeWithText(title).performClick()
        // Two nodes with the title mean it shows both in the track's row and in the player panel.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().size == 2 }
        assertEquals(track.getString("storageKey"), LorroliaMusicPlayer.state.value.storageKey)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasTestTag("dialogs_music_strip") and hasText(title, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithTag("dialogs_music_strip").performClick()
        compose.waitForText("Треков: 1")
        compose.onNodeWithContentDescription("Удалить трек").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Пока нет треков")
        assertEquals(0, Accounts.call("GET", "music/tracks", token = me.token).getJSONArray("tracks").length())
    }

    @Test
    fun savedTrackPlaysFromTheStartUpErrorScreen() {
        bindMusicService()
        val me = Accounts.level2()
        val (first, track) = openMusicAndAddATrack(me)
        val title = track.getString("title")
        compose.onNodeWithContentDescription("Сохранить на телефон").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Убрать с телефона").fetchSemanticsNodes().isNotEmpty() }
        first.close()

        withServerUnreachable {
            launchApp()
            // The start-up check of the session gives up after its timeout (on the main looper's clock).
            compose.waitUntil(15_000) {
                // Moving the main looper's clock on by a second at each poll lets the start-up
                // timeout elapse without waiting that long in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                compose.onAllNodesWithText("Слушать сохранённую музыку").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Слушать сохранённую музыку").performClick()
            compose.waitForText(title)
            compose.onNodeWithText(title).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().size == 2 }
            assertEquals(track.getString("storageKey"), LorroliaMusicPlayer.state.value.storageKey)
        }
    }

    @Test
    fun levelOneHasNoMusic() {
        val me = Accounts.level1()
        signIn(me)
        launchApp()
        compose.waitForText("Каналы")
        assertTrue(compose.onAllNodesWithText("Моя музыка").fetchSemanticsNodes().isEmpty())
        val library = app.musicLibrary(me.id)
        runBlocking { library.refresh() }
        assertFalse(library.premium.value)
        assertFalse(library.offline.value)
    }
}
