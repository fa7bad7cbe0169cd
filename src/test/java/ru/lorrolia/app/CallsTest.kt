package ru.lorrolia.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One-to-one calls: outgoing from a DM, accepted by the other party's socket; incoming with Accept / Decline. */
// The overlay's in-call row (five 58 dp buttons) needs a phone's width; the host's default screen is 320 dp.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(StandInRunner::class)
class CallsTest {
    @get:Rule
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val sockets = mutableListOf<PeerSocket>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun grantMicAndCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun closeSockets() = sockets.forEach { it.close() }

    private fun peer(account: Accounts.Account) = PeerSocket(account).also { sockets += it; it.connect(compose) }

    /**
     * [me] opens the DM with [callee] from the chat list and taps "Позвонить"; returns the callee's socket, once it has
     * heard the call ring, and the call's session id.
     */
    private fun callFromDm(me: Accounts.Account, callee: Accounts.Account): Pair<PeerSocket, String> {
        val other = peer(callee)
        other.ack(compose, "chat:send", JSONObject().put("receiverId", me.id).put("text", "позвони мне"))
        signIn(me)
        scenario = launchApp()
        compose.waitForText(callee.displayId)
        compose.onNodeWithText(callee.displayId).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_chat_call").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_chat_call").performClick()
        compose.waitForText("Вызов…")
        compose.waitUntil(10_000) { other.received("dm-call:incoming") }
        val incoming = other.last("dm-call:incoming")!!
        assertEquals(me.id, incoming.getString("callerUserId"))
        return other to incoming.getString("callSessionId")
    }

    /** Waits for the call overlay's closing line [text] (the DM's own call-log row may say the same). */
    private fun waitForOverlayLine(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text) and !hasAnyAncestor(hasTestTag("dm_chat_screen"))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun callFromDmIsAcceptedConnectsAndHangUpEndsItOnBothSides() {
        val me = Accounts.level1()
        val (other, sid) = callFromDm(me, Accounts.level1())
        assertTrue(other.ack(compose, "dm-call:accept", JSONObject().put("callSessionId", sid)).optBoolean("ok"))
        // The app offers; the peer's socket answers it (PeerSocket), and both report their media connected.
        // The app starts its media on the main thread, which the host runs only when asked to.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); other.received("dm-call:offer") }
        other.emit("dm-call:media-state", JSONObject().put("callSessionId", sid).put("state", "connected"))
        compose.waitUntil(10_000) { other.received("dm-call:connected") }
        // Connected: the overlay counts the call's duration.
        val timer = SemanticsMatcher("call timer") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("0:0\\d").matches(it.text) } == true
        }
        compose.waitUntil(10_000) { compose.onAllNodes(timer).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Завершить").performClick()
        waitForOverlayLine("Звонок завершён")
        compose.waitUntil(10_000) { other.received("dm-call:ended") }
        assertEquals("completed", other.last("dm-call:ended")!!.getString("reason"))
    }

    @Test
    fun outgoingCallCancelledWhileRingingEndsItForThePeer() {
        val (other, _) = callFromDm(Accounts.level1(), Accounts.level1())
        // System back is held by the call overlay: the DM stays open behind it.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithTag("dm_chat_screen").assertExists()
        compose.onNodeWithContentDescription("Завершить").performClick()
        waitForOverlayLine("Звонок завершён")
        compose.waitUntil(10_000) { other.received("dm-call:ended") }
        assertEquals("cancelled", other.last("dm-call:ended")!!.getString("reason"))
    }

    @Test
    fun outgoingCallDeclinedByThePeerShowsDeclined() {
        val (other, sid) = callFromDm(Accounts.level1(), Accounts.level1())
        other.emit("dm-call:decline", JSONObject().put("callSessionId", sid))
        waitForOverlayLine("Звонок отклонён")
    }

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
