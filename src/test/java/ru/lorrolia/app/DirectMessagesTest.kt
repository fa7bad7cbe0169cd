/*
 * Drives the app's direct-message screens through Compose semantics while a Peer account plays the
 * other side against the server at StandIn.url, over a socket and HTTP. Each test creates accounts
 * through Accounts, signs in, launches MainActivity (often through the dm deep link in openDm),
 * acts on tagged nodes, then polls the server through Peer or Accounts.call until the expected
 * state appears. Peer holds a libsodium box key pair registered as an E2EE device, so it can seal
 * messages for the app's devices and open what the app sends to it. Every Peer built through
 * peer() goes into peers, so the After hook closes its socket.
 */
package ru.lorrolia.app

import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Config
import ru.lorrolia.stubs.android.MicrophoneStandIn
import ru.lorrolia.stubs.android.SpeakerStandIn
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import androidx.compose.ui.test.performSemanticsAction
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
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Direct messages: open and read, send, media, reactions, pins, forward, safety code, delivered sync. */
@RunWith(StandInRunner::class)
class DirectMessagesTest {
    /**
     * The rule's effect dispatcher is a StandardTestDispatcher, so queued coroutines run only when
     * the rule advances or idles; this is why server polls go through waitForServer, which idles
     * on each round.
     */
    @get:Rule
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Holds every Peer a test builds, including those built directly with Peer(...) and appended
     * by hand, so closeSockets can disconnect them after each test.
     */
    private val peers = mutableListOf<Peer>()

    @After
    fun closeSockets() = peers.forEach { it.close() }

    /**
     * Builds a Peer on a fresh level-1 account and registers it for closing.
     */
    private fun peer() = Peer().also { peers += it }

    /**
     * Returns the scenario so media tests can answer the app's picker intent on it.
     */
    private fun openDm(me: Accounts.Account, peer: Peer): ActivityScenario<MainActivity> {
        signIn(me)
        // The deep link carries the peer's raw account id, so the chat opens without going through
        // the chat list.
        val scenario = launchApp(Uri.parse("https://invite.example/dm/${peer.account.id}"))
        // The header shows the raw id here, while chat-list rows show displayId; seeing it
        // confirms the chat for that account is open.
        compose.waitForText(peer.account.id)
        return scenario
    }

    // ---------------------------------------------------------------- D1: open and read

    @Test
    fun dmOpensFromChatListShowsHistoryAndMarksItRead() {
        val me = Accounts.level1()
        val peer = peer()
        // Sent before the app starts, so the message has to come from the initial list and history
        // loads, not from a live socket event.
        peer.sendPlain(me.id, "первое от собеседника")
        signIn(me)
        launchApp()
        compose.waitForText(peer.account.displayId)
        compose.onNodeWithText(peer.account.displayId).performClick()
        compose.waitForText("первое от собеседника")
        // Opening the chat must mark the peer's message read on the server; it is the only
        // message, so last() is that message.
        waitForServer { peer.history(me.id).last().has("readAt") }
    }

    @Test
    fun scrollingToTheTopLoadsTheOlderPage() {
        val me = Accounts.level1()
        val peer = peer()
        // Fifty-five messages are more than the first page holds, so message 1 can appear only
        // after at least one older page has been fetched.
        for (i in 1..55) peer.sendPlain(me.id, "сообщение номер $i.")
        openDm(me, peer)
        compose.waitForText("сообщение номер 55.")
        // Each page lands above the first visible row; scrolling to the top again shows it.
        compose.waitUntil(15_000) {
            // Scrolling to index 0 on every poll round keeps asking for the next older page until
            // message 1 is in the tree.
            compose.onNodeWithTag("dm_chat_message_list").performScrollToIndex(0)
            compose.onAllNodesWithText("сообщение номер 1.").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun peerTypingShowsInTheHeader() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        // Waits for the composer so the chat is ready before typing events are sent.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) {
            // The event is sent again on every round, so one event that is missed or has expired
            // before the header renders does not fail the test; emit blocks for the ack for up to
            // 10 s.
            peer.emit("chat:typing-start", JSONObject().put("partnerId", me.id))
            compose.onAllNodesWithText("печатает…").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun pinnedBarShowsThePinAndTapJumpsToIt() {
        val me = Accounts.level1()
        val peer = peer()
        // The pinned message is the oldest of 31, so it is outside the rows composed right after
        // opening.
        val first = peer.sendPlain(me.id, "закреплённое далеко вверху")
        for (i in 1..30) peer.sendPlain(me.id, "заполнитель $i")
        // The peer pins through REST with scope dm, so the app learns of the pin only from the
        // pinned data it loads.
        Accounts.call("POST", "messages/$first/pin", JSONObject().put("scope", "dm"), peer.account.token)
        openDm(me, peer)
        compose.waitForText("заполнитель 30")
        // This match can only be the pinned bar, since the next line asserts that the message's
        // own row is not composed.
        compose.waitForText("закреплённое далеко вверху")
        compose.onNodeWithTag("dm_message_$first").assertDoesNotExist()
        compose.onNodeWithText("закреплённое далеко вверху").performClick()
        // Tapping the bar must load the message and scroll to it, so that its dm_message_ row
        // appears.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("dm_message_$first").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun messageSealedForAnotherOfMyDevicesShowsTheTransferBanner() {
        val me = Accounts.level1()
        val peer = peer()
        // A second Peer on my own account registers another E2EE device for me under the id
        // "my-old-device".
        val oldDevice = Peer(me, "my-old-device").also { peers += it }
        // The text is boxed only for the old device's key, so the app's current device finds no
        // entry of its own in deviceBundle.
        peer.sendE2ee(me.id, "старое", mapOf(oldDevice.deviceId to Base64.getDecoder().decode(oldDevice.publicKeyB64)))
        openDm(me, peer)
        compose.waitForText("Часть старой переписки зашифрована на другом устройстве.")
        compose.onNodeWithTag("dm_history_transfer_open").performClick()
        compose.waitForText("Перенос истории")
    }

    // ---------------------------------------------------------------- D2: send

    @Test
    fun sentTextArrivesDecryptedForPeer() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        // Waits for the composer to exist; typing into a missing node would throw.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        send("Привет, это я")
        // decryptedFrom opens only the bundle entry for the peer's device, so this passes only if
        // the app sealed the text for the peer's registered key.
        waitForServer { peer.decryptedFrom(me.id).contains("Привет, это я") }
    }

    @Test
    fun replyEditAndDeleteReachThePeer() {
        val me = Accounts.level1()
        val peer = peer()
        val asked = peer.sendPlain(me.id, "вопрос собеседника")
        openDm(me, peer)
        compose.waitForText("вопрос собеседника")
        // Choosing reply in the sheet makes the next send carry replyToMessageId.
        actions(asked, "Ответить")
        send("ответ на вопрос")
        waitForServer { peer.decryptedFrom(me.id).contains("ответ на вопрос") }
        // Once the reply has arrived it is the newest message in the history, so last() is the
        // app's own message.
        val mine = peer.history(me.id).last().getString("id")
        assertEquals(asked, peer.history(me.id).last().getString("replyToMessageId"))

        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_message_$mine").fetchSemanticsNodes().isNotEmpty() }
        actions(mine, "Изменить")
        // Edit mode fills the composer with the old text; clearing it makes the sent text exactly
        // the new one.
        compose.onNodeWithTag("dm_composer_input").performTextClearance()
        send("ответ исправлен")
        waitForServer { peer.decryptedFrom(me.id).contains("ответ исправлен") }

        actions(mine, "Удалить")
        // The confirmation repeats the word "Удалить"; waiting and then taking the last match
        // picks the confirm button, not the sheet item.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        // Deletion is proved by the message id being gone from the server's history.
        waitForServer { peer.history(me.id).none { it.getString("id") == mine } }
    }

    @Test
    fun stickerFromTheSheetReachesPeerAsToken() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("composer_stickers").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("composer_stickers").performClick()
        // The sheet reopens on the tab last used in this process (the GIF test may have left it on GIF).
        compose.waitForText("Стикеры")
        compose.onNodeWithText("Стикеры").performClick()
        // stickerCells keeps only clickable grid cells without text, so tab labels never match.
        compose.waitUntil(15_000) { stickerCells().fetchSemanticsNodes().isNotEmpty() }
        stickerCells()[0].performClick()
        // A sticker travels as a text token starting with "[[st:" inside the E2EE payload; the
        // exact id depends on which cell comes first.
        waitForServer { peer.decryptedFrom(me.id).any { it.startsWith("[[st:") } }
    }

    @Test
    fun gifFromTheSheetReachesPeerAsToken() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("composer_stickers").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("composer_stickers").performClick()
        compose.waitForText("GIF")
        compose.onNodeWithText("GIF").performClick()
        compose.waitUntil(15_000) { stickerCells().fetchSemanticsNodes().isNotEmpty() }
        stickerCells()[0].performClick()
        // The first GIF cell must send the exact token for gif-wave.
        waitForServer { peer.decryptedFrom(me.id).contains("[[gif:gif-wave]]") }
    }

    @Test
    fun sendToPeerWithoutKeysFailsWithAnError() {
        val me = Accounts.level1()
        // A bare account with no Peer, so no E2EE device is ever registered for it.
        val peer = Accounts.level1()
        signIn(me)
        launchApp(Uri.parse("https://invite.example/dm/${peer.id}"))
        compose.waitForText(peer.id)
        send("никто не прочтёт")
        compose.waitForText("Не удалось подготовить защищённое сообщение")
        // The failed send must leave nothing on the server: the peer's history with me stays
        // empty.
        assertEquals(0, Accounts.call("GET", "messages/${me.id}", token = peer.token).getJSONArray("messages").length())
    }

    // ---------------------------------------------------------------- D3 / D5: media

    @Test
    fun pickedPhotoArrivesEncryptedAndOpensForPeer() {
        val me = Accounts.level1()
        val peer = peer()
        val scenario = openDm(me, peer)
        // The file sits in the app's cache folder, so the picker answer points at a file the app
        // can read.
        val file = File(app.cacheDir, "photo.png").apply { writeBytes(PNG) }
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_attach").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_composer_attach").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("dm_attach_photo").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_attach_photo").performClick()
        // answerPicker answers this scenario's pending pick intent with the file.
        scenario.answerPicker(file)
        // The tray appears once the attachment is staged; sending earlier would send no media.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_attachment_tray").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_composer_send").performClick()
        // Waits for any message that opens with the peer's key; the photo message is then the last
        // one in the history.
        waitForServer { peer.history(me.id).any { peer.decrypt(it) != null } }
        // The payload's m array holds the media items; this send carries exactly one.
        val item = peer.decrypt(peer.history(me.id).last())!!.getJSONArray("m").getJSONObject(0)
        assertEquals("photo", item.getString("kind"))
        // openMedia downloads the sealed upload and opens it with the file key from the payload,
        // so equal bytes prove the app sealed the real picture.
        assertTrue(PNG.contentEquals(peer.openMedia(item)))
    }

    @Test
    fun pickedVideoDocumentAndMusicArriveWithTheirKindsAndBytes() {
        val me = Accounts.level1()
        val peer = peer()
        val scenario = openDm(me, peer)
        // Each pair maps an attach-menu tag to the kind expected in the payload, with a file whose
        // content names its kind, for example "video bytes".
        val picked = listOf("dm_attach_video" to "video", "dm_attach_document" to "document", "dm_attach_music" to "music")
            .map { (tag, kind) -> Triple(tag, kind, File(app.cacheDir, "$kind.bin").apply { writeBytes("$kind bytes".toByteArray()) }) }
        for ((tag, _, file) in picked) {
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_attach").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("dm_composer_attach").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(tag).performClick()
            scenario.answerPicker(file)
            // Idling lets each pick be staged before the attach menu is opened again.
            compose.waitForIdle()
        }
        // Three chips means all three picks are staged in one draft, which is then sent as one
        // message.
        compose.waitUntil(15_000) { compose.onAllNodes(tagStartsWith("dm_attachment_chip_")).fetchSemanticsNodes().size == 3 }
        compose.onNodeWithTag("dm_composer_send").performClick()
        waitForServer { peer.history(me.id).any { peer.decrypt(it) != null } }
        val items = peer.decrypt(peer.history(me.id).last())!!.getJSONArray("m")
        assertEquals(3, items.length())
        // Items must keep the pick order: index 0 video, 1 document, 2 music.
        for ((i, pick) in picked.withIndex()) {
            val item = items.getJSONObject(i)
            assertEquals(pick.second, item.getString("kind"))
            assertEquals("${pick.second} bytes", String(peer.openMedia(item)))
        }
    }

    @Test
    fun incomingEncryptedPhotoIsShownDecrypted() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        // Sent after the chat is open, so the photo arrives live.
        peer.sendE2eeImage(me.id, PNG)
        // This content description exists only once the photo bubble has rendered.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Открыть изображение").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(shadows = [MicrophoneStandIn::class])
    fun heldMicRecordsVoiceMessageThatReachesPeer() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        // holdMic presses the mic button until the recorder bar matches; the recording comes from
        // the MicrophoneStandIn shadow set in Config.
        compose.holdMic("dm_composer_mic", hasTestTag("dm_voice_recorder_bar"))
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_voice_preview_send").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_voice_preview_send").performClick()
        waitForServer { peer.history(me.id).any { peer.decrypt(it) != null } }
        val item = peer.decrypt(peer.history(me.id).last())!!.getJSONArray("m").getJSONObject(0)
        assertEquals("voice", item.getString("kind"))
        // The opened voice bytes must be at least 2 * 44_100 * 2 = 176,400 bytes long.
        assertTrue(peer.openMedia(item).size >= 2 * 44_100 * 2)
    }

    @Test
    @Config(shadows = [SpeakerStandIn::class])
    fun incomingVoiceMessagePlaysWhenItsButtonIsTapped() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        // Voice metadata: 2,000 ms and a waveform of 48 samples, each 0.5.
        val voice = JSONObject().put("durationMs", 2_000).put("waveform", JSONArray(List(48) { 0.5 }))
        // wav(2_000) gives 44 header bytes plus 32,000 data bytes.
        peer.sendE2eeMedia(me.id, wav(2_000), "voice", "audio/wav", "voice.wav", voice)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_voice_bubble_play").fetchSemanticsNodes().isNotEmpty() }
        // A tap fetches and opens the media and plays it if that took under the app's 4 s wait; on a busy host the
        // wait can run out first (the app then stays silent), and a later tap plays the file fetched by then.
        var tapped = 0L
        compose.waitUntil(30_000) {
            val playing = compose.onAllNodesWithContentDescription("Пауза").fetchSemanticsNodes().isNotEmpty()
            // A new tap happens only while nothing plays and more than 6 s have passed since the
            // last one; tapped starts at 0, so the first round taps at once.
            if (!playing && System.currentTimeMillis() - tapped > 6_000) {
                compose.onNodeWithTag("dm_voice_bubble_play").performClick()
                tapped = System.currentTimeMillis()
            }
            // The wait ends as soon as a "Пауза" button exists, that is, playback has started.
            playing
        }
    }

    @Test
    fun openedImageSharesAndSavesTheDecryptedPicture() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        peer.sendE2eeImage(me.id, PNG)
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Открыть изображение").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Открыть изображение").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_image_viewer").fetchSemanticsNodes().isNotEmpty() }

        // Opens the viewer menu and triggers share once the picture is decrypted.
        viewerMenu("dm_image_viewer_share")
        var chooser: Intent? = null
        waitForServer {
            // Drains the activities started on the shadow application and keeps the first chooser;
            // intents drained before it are discarded.
            chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The FileProvider's root "e2ee_media" is the cache folder of that name (res/xml/e2ee_media_paths.xml).
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.e2ee_media", shared.authority)
        // The URI path is read against cacheDir, the provider root noted above, and must hold the
        // decrypted PNG.
        assertTrue(PNG.contentEquals(File(app.cacheDir, shared.path!!).readBytes()))

        // The gallery is a device: Robolectric's resolver stands in for MediaStore, and the picture's entry is given a
        // stream of its own (a file descriptor's close fails on this JVM: java.io is not opened to Robolectric).
        val resolver = shadowOf(app.contentResolver)
        val gallery = ByteArrayOutputStream()
        // Sets the id counter for inserts so the entry URI the app gets back is known in advance;
        // the URI registered below ends in /1.
        resolver.setNextDatabaseIdForInserts(0)
        // Writes to that entry URI land in the gallery buffer instead of a file descriptor.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), gallery)
        viewerMenu("dm_image_viewer_save")
        compose.waitForText("Сохранено в галерею")
        assertTrue(PNG.contentEquals(gallery.toByteArray()))
        // The last insert's relative path must be Pictures/LORROLIA.
        assertEquals("Pictures/LORROLIA", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    // ---------------------------------------------------------------- D6: reactions and pins

    @Test
    fun doubleTapSendsHeartToPeer() {
        val me = Accounts.level1()
        val peer = peer()
        val id = peer.sendPlain(me.id, "поставь сердечко")
        openDm(me, peer)
        compose.waitForText("поставь сердечко")
        // A double tap on the message row is the heart reaction gesture.
        compose.onNodeWithTag("dm_message_$id").performTouchInput { doubleClick() }
        compose.waitUntil(15_000) {
            // Serializes the message's reactions array and looks for the heart; a message with no
            // reactions field yet yields null and keeps waiting.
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
        // Two matches mean the message row and the new pinned bar.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("важное сообщение").fetchSemanticsNodes().size == 2 }
        // Read with the peer's token, so this proves the pin is visible to both sides of the DM.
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
        // The group's messages are turned into one JSON string, and the text may appear anywhere
        // in it.
        val posted = Accounts.call("GET", "group-chats/$group/messages", token = me.token).toString()
        // The failure message prints the whole response.
        assertTrue(posted, posted.contains("перешли это"))
    }

    @Test
    fun forwardToAnotherDmArrivesDecryptedForThatPeer() {
        val me = Accounts.level1()
        val peer = peer()
        val other = peer()
        // The other peer writes first so that its DM exists in my chat list and is offered as a
        // forward target.
        other.sendPlain(me.id, "привет")
        val id = peer.sendPlain(me.id, "перешли это")
        openDm(me, peer)
        compose.waitForText("перешли это")
        actions(id, "Переслать")
        compose.waitForText(other.account.displayId)
        // The display id can appear more than once on screen, so the last match is tapped.
        compose.onAllNodesWithText(other.account.displayId).onLast().performClick()
        // decrypt returns null for plain messages, so only a forward sealed for the other peer's
        // device passes.
        waitForServer { other.history(me.id).any { other.decrypt(it)?.toString()?.contains("перешли это") == true } }
    }

    // ---------------------------------------------------------------- D8: safety code and key change

    @Test
    fun newPeerKeyWarnsAndCompareOpensSafetyCode() {
        val me = Accounts.level1()
        val peer = peer()
        openDm(me, peer)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
        // Going back to the list means the next launch opens the DM afresh.
        compose.onNodeWithTag("dm_chat_back").performClick()
        compose.waitForText("Каналы")
        // A new device on the peer's account changes the keys the app will see; it is added to
        // peers, and close does nothing if it never opened a socket.
        Peer(peer.account, "second-device").also { peers += it }
        // Reopening the DM makes the app fetch the peer's devices again and notice the new key.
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
        // Completed by the first receipt of type delivered.
        val delivered = CompletableFuture<JSONObject>()
        // The listener is registered before the app starts, which also opens the peer's socket;
        // other receipt types are ignored.
        peer.on("chat:receipt") { if (it.optString("type") == "delivered") delivered.complete(it) }
        signIn(me)
        launchApp()
        // The chat-list row shows the last message's text, so this confirms the list has loaded.
        compose.waitForText("старое сообщение")
        val id = peer.sendPlain(me.id, "свежее сообщение")
        compose.waitForText("свежее сообщение")
        // The delivered receipt has to come while the app stays on the list, without the chat
        // being opened.
        waitForServer { delivered.isDone }
        val receipt = delivered.get()
        // The receipt's messageIds must include the new message id, checked by a string search on
        // the array.
        assertTrue(receipt.toString(), receipt.getJSONArray("messageIds").toString().contains(id))
    }

    /** Waits for [check] on the stand-in while the app's main thread keeps running. */
    private fun waitForServer(check: () -> Boolean) = compose.waitUntil(15_000) {
        // Idles first so the app's queued work runs before each check; the whole poll gives up
        // after 15 s.
        compose.waitForIdle()
        check()
    }

    /**
     * Types into the composer and presses send; the caller must first make sure the composer
     * exists.
     */
    private fun send(text: String) {
        compose.onNodeWithTag("dm_composer_input").performTextInput(text)
        compose.onNodeWithTag("dm_composer_send").performClick()
    }

    /** Opens the image viewer's menu and picks the item tagged [tag] once it is enabled (the picture is decrypted). */
    private fun viewerMenu(tag: String) {
        // The more button becomes enabled only once the picture is decrypted.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("dm_image_viewer_more") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_image_viewer_more").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Invokes the item's OnClick semantics action directly instead of injecting a touch.
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Matches nodes whose test tag starts with prefix, for example dm_attachment_chip_; nodes
     * without a tag never match.
     */
    private fun tagStartsWith(prefix: String) =
        SemanticsMatcher("tag starts with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    /** The sticker sheet's grid cells: clickable pictures without text inside a lazy grid. */
    private fun stickerCells() = compose.onAllNodes(
        hasClickAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.CollectionInfo)) and
            !hasText("", substring = true) and !hasContentDescription("", substring = true),
    )

    /**
     * Fixtures shared by the tests: PNG for photo tests, wav for voice tests.
     */
    companion object {
        /** [ms] of 8 kHz 16-bit mono silence as a WAV file. */
        fun wav(ms: Int): ByteArray {
            // Data size is 8,000 samples per second times 2 bytes times ms / 1,000; for 2,000 ms
            // that is 32,000 bytes.
            val data = 8_000 * 2 * ms / 1_000
            // A 44-byte header plus data, little-endian as RIFF needs; allocate leaves the data
            // zeroed, which is silence.
            val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is 36 + data (file length minus 8); then fmt chunk size 16, PCM format
            // 1, one channel, 8,000 Hz, byte rate 16,000, block align 2, 16 bits, and the data
            // chunk size.
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(8_000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
            // Returns the whole backing array, so the buffer's position does not matter.
            return b.array()
        }

        /** A 2x2 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR4nGP4z8DwH4QZYAwAR8oH+WdZbrcAAAAASUVORK5CYII=",
        )
    }

    /** Long-presses message [id] and picks [action] in its sheet. */
    private fun actions(id: String, action: String) {
        // A long press opens the message's action sheet.
        compose.onNodeWithTag("dm_message_$id").performTouchInput { longClick() }
        compose.waitForText(action)
        // If the label also appears elsewhere on screen, the last match is taken.
        compose.onAllNodesWithText(action).onLast().performClick()
    }
}

/** The other party of a DM: an account with an E2EE device of its own (real libsodium) and a socket. */
class Peer(val account: Accounts.Account = Accounts.level1(), val deviceId: String = "peer-device-" + account.id) {
    /**
     * libsodium through LazySodium, used both for box sealing of messages and for secretbox
     * sealing of media.
     */
    private val sodium = LazySodiumAndroid(SodiumAndroid())
    /**
     * The long-term key pair: its public half is registered as the device identity key in init,
     * and its secret half opens messages in decrypt.
     */
    private val keyPair = sodium.cryptoBoxKeypair()
    /**
     * Null until the first emit or on call opens it through socket().
     */
    private var socket: Socket? = null

    /**
     * Registration runs on construction, so anything sent after a Peer is built can be sealed for
     * it; two Peers on one account give that account two devices.
     */
    init {
        Accounts.call(
            "POST", "me/e2ee/device",
            JSONObject().put("deviceId", deviceId).put("identityPublicKey", b64(keyPair.publicKey.asBytes)),
            account.token,
        )
    }

    /**
     * Encoded on each read from the same key pair that init registered.
     */
    val publicKeyB64: String get() = b64(keyPair.publicKey.asBytes)
    val secretKeyB64: String get() = b64(keyPair.secretKey.asBytes)

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** [plain] in a NaCl box to [recipient] from a fresh ephemeral key: {ciphertext, nonce, ephemeralPublicKey}. */
    fun box(plain: ByteArray, recipient: ByteArray): JSONObject {
        // A fresh ephemeral key pair per box; the recipient opens it with the ephemeral public key
        // and its own secret key, so no sender identity key is used.
        val eph = sodium.cryptoBoxKeypair()
        // Twenty-four bytes is the crypto_box nonce length.
        val nonce = sodium.randomBytesBuf(24)
        // The output is the plaintext plus the 16-byte MAC.
        val out = ByteArray(plain.size + 16)
        // check throws if sealing fails.
        check(sodium.cryptoBoxEasy(out, plain, plain.size.toLong(), nonce, recipient, eph.secretKey.asBytes))
        return JSONObject().put("ciphertext", b64(out)).put("nonce", b64(nonce)).put("ephemeralPublicKey", b64(eph.publicKey.asBytes))
    }

    /**
     * Reuses the open socket; on the first call it connects with the account token in the
     * handshake auth.
     */
    private fun socket(): Socket = socket ?: IO.socket(
        StandIn.url,
        IO.Options.builder().setAuth(mapOf("token" to account.token)).build(),
    ).also { s ->
        val connected = CompletableFuture<Unit>()
        s.on(Socket.EVENT_CONNECT) { connected.complete(Unit) }
        s.connect()
        // Blocks for up to 10 s for the connect event; get throws a TimeoutException otherwise.
        connected.get(10, TimeUnit.SECONDS)
        // The socket is cached only after it has connected.
        socket = s
    }

    /** Emits [event] and returns its ack. */
    fun emit(event: String, payload: JSONObject): JSONObject {
        val ack = CompletableFuture<JSONObject>()
        // The ack's first argument is used if it is a JSONObject, otherwise an empty object, so a
        // caller's ok check fails with the ack printed instead of a cast error.
        socket().emit(event, arrayOf<Any>(payload), Ack { args -> ack.complete(args.firstOrNull() as? JSONObject ?: JSONObject()) })
        // Blocks the test thread for up to 10 s waiting for the ack.
        return ack.get(10, TimeUnit.SECONDS)
    }

    fun on(event: String, listener: (JSONObject) -> Unit) {
        // Payloads that are not a JSONObject are dropped; the listener runs on the socket's event
        // thread, which is why tests hand results over through a CompletableFuture.
        socket().on(event) { args -> (args.firstOrNull() as? JSONObject)?.let(listener) }
    }

    /** A message without E2EE, which the stand-in stores as plain text. */
    fun sendPlain(to: String, text: String): String {
        // No e2ee flag, so the server keeps the text as sent.
        val ack = emit("chat:send", JSONObject().put("receiverId", to).put("text", text))
        // Throws with the whole ack when ok is missing or false.
        check(ack.optBoolean("ok")) { ack.toString() }
        // Tests use this id for the dm_message_<id> tag and in REST paths.
        return ack.getJSONObject("message").getString("id")
    }

    /** An E2EE text to [to], boxed for each of its registered devices (or for [devices] when given). */
    fun sendE2ee(to: String, text: String, devices: Map<String, ByteArray>? = null): String {
        // Without devices, asks the server for the recipient's registered devices and maps each
        // deviceId to its decoded public key.
        val targets = devices ?: run {
            val list = Accounts.call("GET", "users/$to/e2ee/devices", token = account.token).getJSONArray("devices")
            (0 until list.length()).map { list.getJSONObject(it) }
                .associate { it.getString("deviceId") to Base64.getDecoder().decode(it.getString("identityPublicKey")) }
        }
        // Fails early when there is no one to seal for.
        check(targets.isNotEmpty()) { "$to has no devices" }
        // The payload {v: 1, t: text, m: []}, the same shape decrypt returns.
        val plain = JSONObject().put("v", 1).put("t", text).put("m", JSONArray()).toString().toByteArray()
        val bundle = JSONObject()
        // Each device gets its own box of the same plaintext under its id, forming deviceBundle.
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
        // Asks for at most 100 messages.
        val list = Accounts.call("GET", "messages/$userId?limit=100", token = account.token).getJSONArray("messages")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** An E2EE photo to [to]: [png] sealed with a fresh file key, uploaded, and its key sent in the bundle. */
    fun sendE2eeImage(to: String, png: ByteArray): String = sendE2eeMedia(to, png, "photo", "image/png", "picture.png")

    /** An E2EE media item of [kind] to [to] (as [sendE2eeImage]); a voice item carries [voice] ({durationMs, waveform}). */
    fun sendE2eeMedia(to: String, bytes: ByteArray, kind: String, mime: String, name: String, voice: JSONObject? = null): String {
        // A 32-byte file key and a 24-byte nonce, the secretbox sizes.
        val key = sodium.randomBytesBuf(32)
        val nonce = sodium.randomBytesBuf(24)
        // The sealed size is the input plus 16 MAC bytes.
        val sealed = ByteArray(bytes.size + 16)
        check(sodium.cryptoSecretBoxEasy(sealed, bytes, bytes.size.toLong(), nonce, key))
        // The upload kind is voice for voice items and document otherwise, while origMediaKind
        // carries the real kind; the file travels as media.bin and the real name goes in
        // origFileName.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "media.bin", sealed.toRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("kind", if (kind == "voice") "voice" else "document").addFormDataPart("e2eeEncrypted", "1")
            .addFormDataPart("origFileName", name).addFormDataPart("origMediaKind", kind)
            .build()
        val request = Request.Builder().url(StandIn.url + "/uploads").post(form).header("Authorization", "Bearer ${account.token}").build()
        // The upload response is parsed as JSON; its storageKey and uploadId are used below.
        val upload = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
        // The item carries the storage key, file key and nonce in base64, which is all openMedia
        // needs to fetch and open the file.
        val item = JSONObject().put("sk", upload.getString("storageKey")).put("fk", b64(key)).put("fn", b64(nonce))
            .put("mime", mime).put("name", name).put("kind", kind).put("size", bytes.size)
            .apply { if (voice != null) put("voice", voice) }
        val plain = JSONObject().put("v", 1).put("t", "").put("m", JSONArray().put(item)).toString().toByteArray()
        // Seals the payload for every device the recipient has registered; unlike sendE2ee, there
        // is no override.
        val list = Accounts.call("GET", "users/$to/e2ee/devices", token = account.token).getJSONArray("devices")
        val bundle = JSONObject()
        for (i in 0 until list.length()) {
            val d = list.getJSONObject(i)
            bundle.put(d.getString("deviceId"), box(plain, Base64.getDecoder().decode(d.getString("identityPublicKey"))))
        }
        // uploadIds links the uploaded file to this message.
        val ack = emit(
            "chat:send",
            JSONObject().put("receiverId", to).put("e2ee", true).put("e2eeVersion", "nacl-box-v1-bundle").put("deviceBundle", bundle)
                .put("uploadIds", JSONArray().put(upload.getString("uploadId"))),
        )
        check(ack.optBoolean("ok")) { ack.toString() }
        return ack.getJSONObject("message").getString("id")
    }

    /** The plain bytes of an E2EE media [item] ({sk, fk, fn}): fetched from the stand-in and opened. */
    fun openMedia(item: JSONObject): ByteArray {
        // Fetches the sealed bytes by storage key with this account's bearer token.
        val request = Request.Builder().url(StandIn.url + "/media/" + item.getString("sk")).header("Authorization", "Bearer ${account.token}").build()
        val sealed = OkHttpClient().newCall(request).execute().use { it.body!!.bytes() }
        // Output is 16 bytes shorter than the sealed bytes; a body under 16 bytes makes the size
        // negative and throws.
        val out = ByteArray(sealed.size - 16)
        val d = Base64.getDecoder()
        // check throws when opening fails, for example on a wrong key or changed bytes.
        check(sodium.cryptoSecretBoxOpenEasy(out, sealed, sealed.size.toLong(), d.decode(item.getString("fn")), d.decode(item.getString("fk"))))
        return out
    }

    /** The texts of [userId]'s messages that open with this device's key. */
    fun decryptedFrom(userId: String): List<String> =
        history(userId).filter { it.optString("senderId") == userId }.mapNotNull { decrypt(it)?.optString("t") }

    /** The plaintext payload ({v, t, m}) of an E2EE message addressed to this device, or null. */
    fun decrypt(message: JSONObject): JSONObject? {
        // Null for plain messages and for bundles without an entry for this device id.
        val entry = message.optJSONObject("deviceBundle")?.optJSONObject(deviceId) ?: return null
        val d = Base64.getDecoder()
        val cipher = d.decode(entry.getString("ciphertext"))
        // Removes the 16-byte MAC from the length.
        val out = ByteArray(cipher.size - 16)
        val ok = sodium.cryptoBoxOpenEasy(
            out, cipher, cipher.size.toLong(), d.decode(entry.getString("nonce")),
            d.decode(entry.getString("ephemeralPublicKey")), keyPair.secretKey.asBytes,
        )
        // A failed open gives null; a successful one is parsed as JSON.
        return if (ok) JSONObject(String(out, Charsets.UTF_8)) else null
    }

    fun close() {
        // Both calls are skipped when the socket was never opened.
        socket?.disconnect()
        socket?.close()
    }
}
