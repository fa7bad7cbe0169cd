package ru.lorrolia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Direct messages (issue 7): open and read, send, media, reactions, pins, forward, safety code, delivered sync. */
@RunWith(StandInRunner::class)
class DirectMessagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val peers = mutableListOf<Peer>()

    @After
    fun closeSockets() = peers.forEach { it.close() }

    private fun peer() = Peer().also { peers += it }

    private fun openDm(me: Accounts.Account, peer: Peer): ActivityScenario<MainActivity> {
        signIn(me)
        val scenario = launchApp(Uri.parse("https://invite.example/dm/${peer.account.id}"))
        compose.waitForText(peer.account.id)
        return scenario
    }

    // ---------------------------------------------------------------- D1: open and read

    @Test
    fun dmOpensFromChatListShowsHistoryAndMarksItRead() {
        val me = Accounts.level1()
        val peer = peer()
        peer.sendPlain(me.id, "первое от собеседника")
        signIn(me)
        launchApp()
        compose.waitForText(peer.account.displayId)
        compose.onNodeWithText(peer.account.displayId).performClick()
        compose.waitForText("первое от собеседника")
        compose.waitUntil(15_000) { peer.history(me.id).last().has("readAt") }
    }

    @Test
    fun scrollingToTheTopLoadsTheOlderPage() {
        val me = Accounts.level1()
        val peer = peer()
        for (i in 1..55) peer.sendPlain(me.id, "сообщение номер $i.")
        openDm(me, peer)
        compose.waitForText("сообщение номер 55.")
        // Each page lands above the first visible row; scrolling to the top again shows it.
        compose.waitUntil(15_000) {
            compose.onNodeWithTag("dm_chat_message_list").performScrollToIndex(0)
            compose.onAllNodesWithText("сообщение номер 1.").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun peerTypingShowsInTheHeader() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) {
            peer.emit("chat:typing-start", JSONObject().put("partnerId", me.id))
            compose.onAllNodesWithText("печатает…").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun pinnedBarShowsThePinAndTapJumpsToIt() {
        val me = Accounts.level1()
        val peer = peer()
        val first = peer.sendPlain(me.id, "закреплённое далеко вверху")
        for (i in 1..30) peer.sendPlain(me.id, "заполнитель $i")
        Accounts.call("POST", "messages/$first/pin", JSONObject().put("scope", "dm"), peer.account.token)
        openDm(me, peer)
        compose.waitForText("заполнитель 30")
        compose.waitForText("закреплённое далеко вверху")
        compose.onNodeWithTag("dm_message_$first").assertDoesNotExist()
        compose.onNodeWithText("закреплённое далеко вверху").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("dm_message_$first").fetchSemanticsNodes().isNotEmpty() }
    }

    // ---------------------------------------------------------------- D2: send

    @Test
    fun sendToPeerWithoutKeysFailsWithAnError() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        signIn(me)
        launchApp(Uri.parse("https://invite.example/dm/${peer.id}"))
        compose.waitForText(peer.id)
        send("никто не прочтёт")
        compose.waitForText("Не удалось подготовить защищённое сообщение")
        assertEquals(0, Accounts.call("GET", "messages/${me.id}", token = peer.token).getJSONArray("messages").length())
    }

    // ---------------------------------------------------------------- D6: reactions and pins

    @Test
    fun doubleTapSendsHeartToPeer() {
        val me = Accounts.level1()
        val peer = peer()
        val id = peer.sendPlain(me.id, "поставь сердечко")
        openDm(me, peer)
        compose.waitForText("поставь сердечко")
        compose.onNodeWithTag("dm_message_$id").performTouchInput { doubleClick() }
        compose.waitUntil(15_000) {
            peer.history(me.id).first { it.getString("id") == id }.optJSONArray("reactions")?.toString()?.contains("❤") == true
        }
    }

    @Test
    fun pinFromActionsShowsBarAndReachesPeer() {
        val me = Accounts.level1()
        val peer = peer()
        val id = peer.sendPlain(me.id, "важное сообщение")
        openDm(me, peer)
        compose.waitForText("важное сообщение")
        actions(id, "Закрепить")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("важное сообщение").fetchSemanticsNodes().size == 2 }
        val pins = Accounts.call("GET", "messages/${me.id}/pinned-messages", token = peer.account.token).getJSONArray("pinnedMessages")
        assertEquals(id, pins.getJSONObject(0).getString("messageId"))
    }

    // ---------------------------------------------------------------- D7: forward

    @Test
    fun forwardToGroupPostsTheEnvelope() {
        val me = Accounts.level1()
        val peer = peer()
        val group = Accounts.call(
            "POST", "group-chats", JSONObject().put("title", "Группа пересылки").put("accessType", "public"), me.token,
        ).getJSONObject("chat").getString("id")
        val id = peer.sendPlain(me.id, "перешли это")
        openDm(me, peer)
        compose.waitForText("перешли это")
        actions(id, "Переслать")
        compose.waitForText("Группа пересылки")
        compose.onNodeWithText("Группа пересылки").performClick()
        compose.waitForText("Переслано")
        val posted = Accounts.call("GET", "group-chats/$group/messages", token = me.token).toString()
        assertTrue(posted, posted.contains("перешли это"))
    }

    // ---------------------------------------------------------------- D8: safety code and key change

    @Test
    fun newPeerKeyWarnsAndCompareOpensSafetyCode() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_chat_back").performClick()
        compose.waitForText("Каналы")
        Peer(peer.account, "second-device").also { peers += it }
        launchApp(Uri.parse("https://invite.example/dm/${peer.account.id}"))
        compose.waitForText("У собеседника новый ключ шифрования")
        compose.onNodeWithText("Сравнить код").performClick()
        compose.waitForText("Код безопасности")
    }

    // ---------------------------------------------------------------- D9: delivered sync and list patches

    @Test
    fun messageWhileOnChatListIsDeliveredAndPatchesTheRow() {
        val me = Accounts.level1()
        val peer = peer()
        peer.sendPlain(me.id, "старое сообщение")
        val delivered = CompletableFuture<JSONObject>()
        peer.on("chat:receipt") { if (it.optString("type") == "delivered") delivered.complete(it) }
        signIn(me)
        launchApp()
        compose.waitForText("старое сообщение")
        val id = peer.sendPlain(me.id, "свежее сообщение")
        compose.waitForText("свежее сообщение")
        val receipt = delivered.get(15, TimeUnit.SECONDS)
        assertTrue(receipt.toString(), receipt.getJSONArray("messageIds").toString().contains(id))
    }

    private fun send(text: String) {
        compose.onNodeWithTag("dm_composer_input").performTextInput(text)
        compose.onNodeWithTag("dm_composer_send").performClick()
    }

    /** Long-presses message [id] and picks [action] in its sheet. */
    private fun actions(id: String, action: String) {
        compose.onNodeWithTag("dm_message_$id").performTouchInput { longClick() }
        compose.waitForText(action)
        compose.onAllNodesWithText(action).onLast().performClick()
    }
}

/** The other party of a DM: an account with an E2EE device of its own (real libsodium) and a socket. */
class Peer(val account: Accounts.Account = Accounts.level1(), val deviceId: String = "peer-device-" + account.id) {
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    private val keyPair = sodium.cryptoBoxKeypair()
    private var socket: Socket? = null

    init {
        Accounts.call(
            "POST", "me/e2ee/device",
            JSONObject().put("deviceId", deviceId).put("identityPublicKey", b64(keyPair.publicKey.asBytes)),
            account.token,
        )
    }

    val publicKeyB64: String get() = b64(keyPair.publicKey.asBytes)
    val secretKeyB64: String get() = b64(keyPair.secretKey.asBytes)

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** [plain] in a NaCl box to [recipient] from a fresh ephemeral key: {ciphertext, nonce, ephemeralPublicKey}. */
    fun box(plain: ByteArray, recipient: ByteArray): JSONObject {
        val eph = sodium.cryptoBoxKeypair()
        val nonce = sodium.randomBytesBuf(24)
        val out = ByteArray(plain.size + 16)
        check(sodium.cryptoBoxEasy(out, plain, plain.size.toLong(), nonce, recipient, eph.secretKey.asBytes))
        return JSONObject().put("ciphertext", b64(out)).put("nonce", b64(nonce)).put("ephemeralPublicKey", b64(eph.publicKey.asBytes))
    }

    private fun socket(): Socket = socket ?: IO.socket(
        StandIn.url,
        IO.Options.builder().setAuth(mapOf("token" to account.token)).build(),
    ).also { s ->
        val connected = CompletableFuture<Unit>()
        s.on(Socket.EVENT_CONNECT) { connected.complete(Unit) }
        s.connect()
        connected.get(10, TimeUnit.SECONDS)
        socket = s
    }

    /** Emits [event] and returns its ack. */
    fun emit(event: String, payload: JSONObject): JSONObject {
        val ack = CompletableFuture<JSONObject>()
        socket().emit(event, arrayOf<Any>(payload), Ack { args -> ack.complete(args.firstOrNull() as? JSONObject ?: JSONObject()) })
        return ack.get(10, TimeUnit.SECONDS)
    }

    fun on(event: String, listener: (JSONObject) -> Unit) {
        socket().on(event) { args -> (args.firstOrNull() as? JSONObject)?.let(listener) }
    }

    /** A message without E2EE, which the stand-in stores as plain text. */
    fun sendPlain(to: String, text: String): String {
        val ack = emit("chat:send", JSONObject().put("receiverId", to).put("text", text))
        check(ack.optBoolean("ok")) { ack.toString() }
        return ack.getJSONObject("message").getString("id")
    }

    /** An E2EE text to [to], boxed for each of its registered devices (or for [devices] when given). */
    fun sendE2ee(to: String, text: String, devices: Map<String, ByteArray>? = null): String {
        val targets = devices ?: run {
            val list = Accounts.call("GET", "users/$to/e2ee/devices", token = account.token).getJSONArray("devices")
            (0 until list.length()).map { list.getJSONObject(it) }
                .associate { it.getString("deviceId") to Base64.getDecoder().decode(it.getString("identityPublicKey")) }
        }
        check(targets.isNotEmpty()) { "$to has no devices" }
        val plain = JSONObject().put("v", 1).put("t", text).put("m", JSONArray()).toString().toByteArray()
        val bundle = JSONObject()
        for ((id, key) in targets) bundle.put(id, box(plain, key))
        val ack = emit(
            "chat:send",
            JSONObject().put("receiverId", to).put("e2ee", true).put("e2eeVersion", "nacl-box-v1-bundle").put("deviceBundle", bundle),
        )
        check(ack.optBoolean("ok")) { ack.toString() }
        return ack.getJSONObject("message").getString("id")
    }

    /** The DM history with [userId] as the stand-in gives it to this account, oldest first. */
    fun history(userId: String): List<JSONObject> {
        val list = Accounts.call("GET", "messages/$userId?limit=100", token = account.token).getJSONArray("messages")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    fun close() {
        socket?.disconnect()
        socket?.close()
    }
}
