package ru.lorrolia.app

import android.Manifest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import java.net.URI
import kotlin.math.abs
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Topics and voice rooms of an advanced group (issue 11): topic list, room, second participant, moderation, mini-bar. */
@RunWith(StandInRunner::class)
class VoiceRoomsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun grantMicAndCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    private fun advancedGroup(owner: Accounts.Account, title: String = "Клуб"): String =
        Accounts.call("POST", "group-chats", JSONObject().put("title", title).put("accessType", "public").put("isAdvanced", true), owner.token)
            .getJSONObject("chat").getString("id")

    private fun topics(account: Accounts.Account, chatId: String) =
        Accounts.call("GET", "group-chats/$chatId/topics", null, account.token).getJSONArray("topics").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }

    /** From the chat list, as a person gets there: tap the group. */
    private fun openTopics(groupTitle: String = "Клуб") {
        launchApp()
        compose.waitForText(groupTitle)
        compose.onNodeWithText(groupTitle).performClick()
        compose.waitForText("Общий")
    }

    @Test
    fun topicListCreatesRenamesAndDeletesVoiceTopic() {
        val owner = Accounts.level1()
        val chatId = advancedGroup(owner)
        signIn(owner)
        openTopics()

        compose.onNodeWithContentDescription("Создать тему").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Болталка")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Голосовой канал")
        compose.waitUntil(10_000) { topics(owner, chatId).any { it.optString("title") == "Болталка" && it.optString("topicType") == "voice" } }

        openTopicMenu("Болталка")
        compose.onNodeWithText("Изменить").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextClearance()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Эфир")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Эфир")
        compose.waitUntil(10_000) { topics(owner, chatId).any { it.optString("title") == "Эфир" } }

        openTopicMenu("Эфир")
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Эфир").fetchSemanticsNodes().isEmpty() }
        assertTrue(topics(owner, chatId).none { it.optString("title") == "Эфир" })
    }

    /** Clicks the menu button of the topic row titled [title] (the one level with it). */
    private fun openTopicMenu(title: String) {
        val titleTop = compose.onNodeWithText(title).getUnclippedBoundsInRoot().top
        val buttons = compose.onAllNodesWithContentDescription("Действия с темой")
        (0 until buttons.fetchSemanticsNodes().size).map { buttons[it] }
            .minBy { abs((it.getUnclippedBoundsInRoot().top - titleTop).value) }
            .performClick()
    }
}

/** The other party's own socket.io connection to the stand-in, recording what it receives and answering offers. */
class PeerSocket(account: Accounts.Account) : AutoCloseable {
    private val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val socket: Socket = IO.socket(
        URI.create(StandIn.url),
        IO.Options.builder().setAuth(mapOf("token" to account.token)).setTransports(arrayOf(WebSocket.NAME)).build(),
    )

    init {
        for (name in LISTENED) {
            socket.on(name) { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                events += name to payload
                answerOffer(name, payload)
            }
        }
    }

    /** An offer from the app is answered with one section per offered m-line, each sending and receiving. */
    private fun answerOffer(name: String, payload: JSONObject) {
        val (answerEvent, description) = when (name) {
            "voice:offer" -> "voice:answer" to payload.getJSONObject("sdp")
            "dm-call:offer" -> "dm-call:answer" to payload.getJSONObject("description")
            else -> return
        }
        val answer = JSONObject().put("type", "answer").put("sdp", answerSdp(description.getString("sdp")))
        val out = JSONObject(payload.toString()).put("targetUserId", payload.optString("fromUserId"))
        out.put(if (name == "voice:offer") "sdp" else "description", answer)
        socket.emit(answerEvent, out)
    }

    fun connect(compose: ComposeTestRule) {
        socket.connect()
        compose.waitUntil(10_000) { socket.connected() }
    }

    fun emit(event: String, payload: JSONObject) {
        socket.emit(event, payload)
    }

    fun ack(compose: ComposeTestRule, event: String, payload: JSONObject): JSONObject {
        val result = CopyOnWriteArrayList<JSONObject>()
        socket.emit(event, arrayOf<Any>(payload), Ack { args -> result += args.firstOrNull() as? JSONObject ?: JSONObject() })
        compose.waitUntil(10_000) { result.isNotEmpty() }
        return result.first()
    }

    fun received(event: String) = events.any { it.first == event }

    fun last(event: String): JSONObject? = events.lastOrNull { it.first == event }?.second

    override fun close() {
        socket.disconnect()
        socket.close()
    }

    companion object {
        private val LISTENED = listOf(
            "voice:updated", "voice:offer", "voice:answer", "voice:ice-candidate", "voice:media-state", "voice:kicked",
            "dm-call:incoming", "dm-call:accepted", "dm-call:connected", "dm-call:ended", "dm-call:offer", "dm-call:answer",
            "dm-call:ice", "dm-call:media-state", "dm-call:media-update",
        )

        fun answerSdp(offer: String): String = buildString {
            append("v=0\r\no=- 2 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            var kind = ""
            for (line in offer.lines().map { it.trim() }) {
                if (line.startsWith("m=")) {
                    kind = line.removePrefix("m=").substringBefore(' ')
                    append(line).append("\r\n")
                } else if (line.startsWith("a=mid:")) {
                    append(line).append("\r\na=sendrecv\r\na=msid:peer peer-$kind-${line.removePrefix("a=mid:")}\r\n")
                }
            }
        }
    }
}
