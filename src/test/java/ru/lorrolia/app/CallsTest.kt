package ru.lorrolia.app

import android.Manifest
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** One-to-one calls (issue 12): outgoing from a DM, accepted by the other party's socket; incoming with Accept / Decline. */
@RunWith(StandInRunner::class)
class CallsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val sockets = mutableListOf<PeerSocket>()

    @Before
    fun grantMicAndCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun closeSockets() = sockets.forEach { it.close() }

    private fun peer(account: Accounts.Account) = PeerSocket(account).also { sockets += it; it.connect(compose) }

    @Test
    fun incomingCallOverlayDeclines() {
        val me = Accounts.level1()
        val caller = Accounts.level1()
        signIn(me)
        launchApp()
        compose.waitForText("Каналы")
        val other = peer(caller)
        val ack = other.ack(compose, "dm-call:start", JSONObject().put("targetUserId", me.id))
        assertTrue(ack.toString(), ack.optBoolean("ok"))

        compose.waitForText("Входящий звонок")
        compose.onNodeWithContentDescription("Принять").assertExists()
        compose.onNodeWithContentDescription("Отклонить").performClick()
        compose.waitUntil(10_000) { other.received("dm-call:ended") }
        assertEquals("declined", other.last("dm-call:ended")!!.getString("reason"))
    }
}
