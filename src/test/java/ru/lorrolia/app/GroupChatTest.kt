/*
 * Runs group chat flows through the UI against the server. Each test makes a fresh group and opens
 * it as one member, while the other member acts through API calls or a PeerSocket. Outcomes are
 * checked on both sides. Messages and media are read back through Groups as the other member. UI
 * nodes are found by test tag, or by text limited to the message list. Sections F1 to F5 cover
 * reading, writing, joining, reactions, pins, forwarding and viewer, and the media gallery.
 */
package ru.lorrolia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.data.groupchat.GroupChatRepository
import ru.lorrolia.stubs.android.MicrophoneStandIn

/** Group chats: open and read, send, reply, edit, delete, mentions, join, reactions, pins, forward, viewer, gallery. */
@RunWith(StandInRunner::class)
class GroupChatTest {
    @get:Rule
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val owner = Accounts.level1()
    private val peer = Accounts.level1()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        scenario?.close()
        // DeepLinks.pending outlives the activity, so it is cleared here to keep a link launched
        // in one test from being handled in the next.
        ru.lorrolia.app.app.navigation.DeepLinks.pending.value = null
    }

    /** A public group of [owner] that [peer] has joined. */
    private fun sharedGroup(title: String = "Клуб"): String = Groups.create(owner, title).also { Groups.join(it, peer) }

    /** Opens the group from the chat list, as a person would. */
    private fun openChat(me: Accounts.Account, chatId: String) {
        // The title is read from the server as me, so the chat list row can be found by it.
        val title = Groups.detail(chatId, me).getJSONObject("chat").getString("title")
        signIn(me)
        scenario = launchApp()
        compose.waitForText(title)
        // Index 0, because the title can show in more than one node.
        compose.onAllNodesWithText(title)[0].performClick()
    }

    private fun waitForComposer() =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("gc_composer_input").fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [check] while the main looper runs, so work the app resumes on it (an upload's next step) goes on. */
    private fun waitForServer(check: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    /** Waits for [text] in the open chat's message list (the chat list shows previews of the same text). */
    private fun waitInChat(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag("gc_chat_message_list")))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun longPress(messageId: String) {
        // A long press opens the actions sheet. Callers click their action only after this wait
        // confirms the sheet is there.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("gc_message_$messageId").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("gc_message_$messageId").performTouchInput { longClick() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("message_actions_sheet").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * For tags that end in a generated id, such as attachment chips.
     */
    private fun tagStartsWith(prefix: String) =
        SemanticsMatcher("tag starts with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    /** The media items of [sender]'s messages in [chatId], as the other member reads them. */
    private fun mediaOf(chatId: String, sender: Accounts.Account): List<JSONObject> =
        Groups.messages(chatId, peer).filter { it.optString("senderId") == sender.id }.flatMap { it.optJSONArray("mediaItems").objects() }

    private fun send(text: String) {
        // The composer must already be on screen, for example after waitForComposer or longPress.
        compose.onNodeWithTag("gc_composer_input").performTextInput(text)
        compose.onNodeWithTag("gc_composer_send").performClick()
    }

    // ---------------------------------------------------------------- F1: open and read

    @Test
    fun chatListOpensGroupWithHistoryAndMemberCount() {
        val id = sharedGroup()
        Groups.say(id, peer, "привет всем")
        signIn(owner)
        scenario = launchApp()
        compose.waitForText("Клуб")
        compose.onNodeWithText("Клуб").performClick()
        waitInChat("привет всем")
        // Two participants: owner and peer.
        compose.onNodeWithText("2 участника").assertExists()
    }


    @Test
    fun liveMessageFromAnotherMemberShowsAndIsReportedRead() {
        val id = sharedGroup()
        openChat(owner, id)
        waitForComposer()
        // use closes the socket after the block even when an assertion inside it fails.
        PeerSocket(peer).use { socket ->
            socket.connect(compose)
            val mid = Groups.say(id, peer, "свежая новость")
            waitInChat("свежая новость")
            // The receipt must name owner as reader, and its messageIds must include the message
            // just said.
            compose.waitUntil(15_000) { socket.received("groupchat:read-receipt") { it.optString("readerId") == owner.id } }
            val ids = socket.last("groupchat:read-receipt")!!.getJSONArray("messageIds")
            assertTrue((0 until ids.length()).any { ids.getString(it) == mid })
        }
    }

    @Test
    fun olderPageLoadsWhenScrolledToTheTop() {
        val id = sharedGroup()
        // Sixty messages, of which the first is expected to show only after an older page has
        // loaded.
        for (i in 1..60) Groups.say(id, peer, "сообщение №$i")
        openChat(owner, id)
        waitInChat("сообщение №60")
        // Index 0 is the day separator; a swipe to the top passes the first messages below it.
        // Once the older page is in, the list keeps the old top message in place: scroll up again.
        val first = hasText("сообщение №1") and hasAnyAncestor(hasTestTag("gc_chat_message_list"))
        // The scroll sits inside the condition, so it is repeated on every poll until message 1 is
        // in the list.
        compose.waitUntil(15_000) {
            compose.onNodeWithTag("gc_chat_message_list").performScrollToIndex(1)
            compose.onAllNodes(first).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun deletedGroupLocksTheOpenChat() {
        val id = sharedGroup()
        openChat(peer, id)
        waitForComposer()
        // Deleted through the API while the chat is open, so the app must lock it live.
        Accounts.call("POST", "group-chats/$id/delete", JSONObject(), owner.token)
        compose.waitForText("Вы больше не участник этого чата")
    }

    @Test
    fun banWhileTheChatIsOpenLocksItWithTheBanText() {
        val id = sharedGroup()
        openChat(peer, id)
        waitForComposer()
        Accounts.call("POST", "group-chats/$id/members/${peer.id}/ban", JSONObject().put("duration", "forever"), owner.token)
        compose.waitForText("Вы заблокированы в этом чате")
    }

    @Test
    fun mutedMemberCannotWrite() {
        val id = sharedGroup()
        Accounts.call("POST", "group-chats/$id/members/${peer.id}/mute", JSONObject().put("duration", "1h"), owner.token)
        openChat(peer, id)
        compose.waitForText("Вам запрещено писать в этом чате")
    }

    // ---------------------------------------------------------------- F2: send, reply, edit, delete, mentions

    @Test
    fun typedTextIsSentToTheGroup() {
        val id = sharedGroup()
        openChat(owner, id)
        waitForComposer()
        send("всем привет")
        // Read as peer and filtered by owner as sender, so the message reached the other member
        // and not just the local list.
        waitForServer { Groups.messages(id, peer).any { it.optString("text") == "всем привет" && it.optString("senderId") == owner.id } }
        waitInChat("всем привет")
    }

    @Test
    fun replyCarriesTheQuotedMessage() {
        val id = sharedGroup()
        val question = Groups.say(id, peer, "кто идёт?")
        openChat(owner, id)
        longPress(question)
        compose.onNodeWithText("Ответить").performClick()
        send("я иду")
        waitForServer {
            // The reply link is stored in replyToGcMessageId as the quoted message's id.
            Groups.messages(id, peer).any { it.optString("text") == "я иду" && it.optString("replyToGcMessageId") == question }
        }
    }


    @Test
    fun editChangesOwnMessageForEveryone() {
        val id = sharedGroup()
        val mine = Groups.say(id, owner, "черновик")
        openChat(owner, id)
        longPress(mine)
        compose.onNodeWithText("Изменить").performClick()
        // Edit mode fills the composer, and replacement swaps its whole text.
        compose.onNodeWithTag("gc_composer_input").performTextReplacement("итог")
        compose.onNodeWithTag("gc_composer_send").performClick()
        waitForServer { Groups.messages(id, peer).any { it.getString("id") == mine && it.optString("text") == "итог" } }
    }

    @Test
    fun mentionSuggestionPutsTheMembersTokenIntoTheMessage() {
        val id = sharedGroup()
        openChat(owner, id)
        waitForComposer()
        compose.onNodeWithTag("gc_composer_input").performTextInput("привет @")
        // Requiring a click action picks the suggestion row rather than any other text showing the
        // display id.
        val suggestion = hasText(peer.displayId) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(suggestion).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(suggestion).performClick()
        compose.onNodeWithTag("gc_composer_send").performClick()
        // The sent text carries @ followed by the user id, not the display id. trim allows for
        // whitespace around the inserted token.
        waitForServer { Groups.messages(id, peer).any { it.optString("text").trim() == "привет @${peer.id}" } }
    }

    @Test
    fun deleteRemovesOwnMessageForEveryone() {
        val id = sharedGroup()
        val mine = Groups.say(id, owner, "лишнее")
        openChat(owner, id)
        longPress(mine)
        // Two clickable Удалить nodes in turn: first the sheet's action, then the confirm dialog's
        // button once its warning shows.
        compose.onNode(hasText("Удалить") and hasClickAction()).performClick()
        compose.waitForText("Это действие нельзя отменить.")
        compose.onNode(hasText("Удалить") and hasClickAction()).performClick()
        waitForServer { Groups.messages(id, peer).none { it.getString("id") == mine } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("лишнее").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun memberIsNotOfferedToEditOrDeleteOthersMessages() {
        val id = sharedGroup()
        val theirs = Groups.say(id, owner, "слово владельца")
        openChat(peer, id)
        longPress(theirs)
        compose.onNodeWithText("Ответить").assertExists()
        assertTrue(compose.onAllNodesWithText("Изменить").fetchSemanticsNodes().isEmpty())
        // On someone else's message, Ответить is offered but neither Изменить nor Удалить.
        assertTrue(compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().isEmpty())
    }


    @Test
    fun pickedPhotoIsUploadedAndReachesTheOtherMember() {
        val id = sharedGroup()
        openChat(owner, id)
        waitForComposer()
        val file = File(app.cacheDir, "group-photo.png").apply { writeBytes(Groups.png) }
        compose.onNodeWithTag("gc_composer_attach").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("dm_attach_photo").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_attach_photo").performClick()
        scenario!!.answerPicker(file)
        // An attachment chip shows the picked file is attached before send is clicked.
        compose.waitUntil(15_000) { compose.onAllNodes(tagStartsWith("gc_attachment_chip_")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("gc_composer_send").performClick()
        waitForServer { mediaOf(id, owner).isNotEmpty() }
        val item = mediaOf(id, owner).single()
        assertEquals("photo", item.getString("kind"))
        // The bytes downloaded as peer must equal the bytes that were picked.
        assertTrue(Groups.png.contentEquals(Groups.media(item.getString("storageKey"), peer)))
        // The photo bubble's tag carries the storage key, so the own message shows the uploaded
        // item.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("gc_photo_${item.getString("storageKey")}").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(shadows = [MicrophoneStandIn::class])
    fun heldMicRecordsVoiceMessageThatReachesTheOtherMember() {
        val id = sharedGroup()
        openChat(owner, id)
        compose.holdMic("gc_composer_mic", hasContentDescription("Отменить запись"))
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("gc_voice_preview").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Отправить") and hasAnyAncestor(hasTestTag("gc_voice_preview"))).performClick()
        waitForServer { mediaOf(id, owner).isNotEmpty() }
        val item = mediaOf(id, owner).single()
        assertEquals("voice", item.getString("kind"))
        // The voice file must hold at least 2 × 44 100 × 2 = 176 400 bytes.
        assertTrue(Groups.media(item.getString("storageKey"), peer).size >= 2 * 44_100 * 2)
        // The bubble shows the length the file name carries.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("0:02") and hasAnyAncestor(hasTestTag("gc_chat_message_list"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    // ---------------------------------------------------------------- F3: join

    @Test
    fun joinButtonOfAnOpenGroupFoundInSearchMakesAMember() {
        val id = Groups.create(owner, "Открытый клуб")
        Groups.say(id, owner, "добро пожаловать")
        // peer gets a group of their own, so the chat list has a known row to wait for before
        // searching.
        Groups.create(peer, "Своя группа")
        signIn(peer)
        scenario = launchApp()
        compose.waitForText("Своя группа")
        compose.onNodeWithTag("dialogs_search").performTextInput("Открытый")
        compose.waitForText("Открытый клуб")
        compose.onAllNodesWithText("Открытый клуб")[0].performClick()
        compose.waitForText("Вы не участник этой группы")
        // Non-members see an initial error panel, and the join button inside that panel is the one
        // clicked.
        compose.onNode(hasText("Вступить") and hasAnyAncestor(hasTestTag("gc_chat_initial_error"))).performClick()
        waitInChat("добро пожаловать")
        waitForComposer()
        assertTrue(Groups.members(id, owner).any { it.optString("userId") == peer.id })
    }

    @Test
    fun inviteLinkToAPrivateGroupJoinsAndOpensIt() {
        val id = Groups.create(owner, "Тайный клуб", access = "private")
        Groups.say(id, owner, "только для своих")
        val token = Groups.detail(id, owner).getJSONObject("chat").getString("inviteToken")
        signIn(peer)
        // The app is launched on an invite deep link that carries the private group's token.
        scenario = launchApp(Uri.parse("https://invite.example/invite?token=$token"))
        compose.waitForText("Тайный клуб")
        compose.waitForText("Вступить")
        compose.onNodeWithText("Вступить").performClick()
        waitInChat("только для своих")
        waitForComposer()
        assertTrue(Groups.members(id, owner).any { it.optString("userId") == peer.id })
    }

    // ---------------------------------------------------------------- F4: reactions, pins, forward, viewer

    @Test
    fun doubleTapPutsHeartReaction() {
        val id = sharedGroup()
        val mid = Groups.say(id, peer, "нравится?")
        openChat(owner, id)
        waitInChat("нравится?")
        // A double tap on the bubble, not a long press, must add the heart.
        compose.onNodeWithTag("gc_message_$mid").performTouchInput { doubleClick() }
        waitForServer {
            // first throws if mid has vanished, so the message must still be listed while the
            // reaction is awaited.
            Groups.messages(id, peer).first { it.getString("id") == mid }.optJSONArray("reactions").objects()
                .any { it.optString("emoji") == "❤️" }
        }
    }

    @Test
    fun anotherMembersReactionShowsLive() {
        val id = sharedGroup()
        val mid = Groups.say(id, owner, "как вам?")
        openChat(owner, id)
        waitInChat("как вам?")
        // The reaction is made through the API as peer, so the open chat must show it live with
        // count 1.
        Accounts.call("POST", "messages/$mid/reactions", JSONObject().put("emoji", "👍"), peer.token)
        compose.waitUntil(15_000) {
            // The unmerged tree lets nodes inside the reactions row be matched on their own.
            compose.onAllNodes(hasText("1") and hasAnyAncestor(hasTestTag("message_reactions")), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasTestTag("message_reactions") and hasAnyAncestor(hasTestTag("gc_message_$mid")), useUnmergedTree = true)
            .assertExists()
    }

    @Test
    fun pinnedMessageShowsInTheBarForEveryone() {
        val id = sharedGroup()
        val mid = Groups.say(id, peer, "важное объявление")
        openChat(owner, id)
        longPress(mid)
        compose.onNodeWithText("Закрепить").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("pinned_message_bar").fetchSemanticsNodes().isNotEmpty() }
        val pinned = Accounts.call("GET", "group-chats/$id/pinned-messages", null, peer.token).optJSONArray("pinned").objects()
        assertEquals(listOf(mid), pinned.map { it.getString("messageId") })
    }

    @Test
    fun pinnedMessageOlderThanTheLoadedPageIsUnpinnedFromTheBar() {
        val id = sharedGroup()
        val mid = Groups.say(id, peer, "старое объявление")
        // Pinned through the API before DEFAULT_LIMIT newer messages are said, so the pinned
        // message falls outside the first page the app loads.
        Accounts.call("POST", "messages/$mid/pin", JSONObject().put("scope", "groupchat").put("chatId", id), owner.token)
        for (i in 1..GroupChatRepository.DEFAULT_LIMIT) Groups.say(id, peer, "сообщение №$i")
        openChat(owner, id)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("pinned_message_bar").fetchSemanticsNodes().isNotEmpty() }
        // Unpinning from the bar must reach the server even though the pinned message is not in
        // the loaded list.
        compose.onNodeWithText("Открепить").performClick()
        waitForServer { Accounts.call("GET", "group-chats/$id/pinned-messages", null, peer.token).optJSONArray("pinned").objects().isEmpty() }
    }

    @Test
    fun forwardPostsTheMessageToAnotherGroup() {
        val id = sharedGroup()
        val other = Groups.create(owner, "Второй")
        val mid = Groups.say(id, peer, "передай дальше")
        openChat(owner, id)
        longPress(mid)
        compose.onNodeWithText("Переслать").performClick()
        compose.waitForText("Второй")
        compose.onNodeWithText("Второй").performClick()
        // contains rather than equality allows extra text around the forwarded content.
        waitForServer { Groups.messages(other, owner).any { it.optString("text").contains("передай дальше") } }
    }


    @Test
    fun tappedPhotoOpensViewerThatShowsInfoAndShares() {
        val id = sharedGroup()
        // The first part is used when sending, and the key names the photo's test tag and file
        // line.
        val (upload, key) = Groups.uploadPhoto(peer)
        Groups.say(id, peer, "", upload)
        openChat(owner, id)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("gc_photo_$key").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("gc_photo_$key").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_image_viewer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_image_viewer_more").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("dm_image_viewer_info").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_image_viewer_info").performClick()
        compose.waitForText("Информация об изображении")
        compose.onNodeWithText("Отправитель: ${peer.displayId}").assertExists()
        compose.onNodeWithText("Файл: $key").assertExists()
        // OK closes the info dialog, so the overflow menu can be opened again for sharing.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithTag("dm_image_viewer_more").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("dm_image_viewer_share").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("dm_image_viewer_share").performClick()
        // The chooser need not be the first started activity. Each poll drains the queue until a
        // chooser turns up, because generateSequence stops at null.
        var shared: Intent? = null
        compose.waitUntil(15_000) {
            scenario!!.onActivity { activity ->
                generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.let { shared = it }
            }
            shared != null
        }
        val sent = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The shared intent must carry an image MIME type and a stream URI, not text.
        assertTrue(sent.type.orEmpty().startsWith("image/") && sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
        compose.onNodeWithTag("dm_image_viewer_close").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("dm_image_viewer").fetchSemanticsNodes().isEmpty() }
    }

    // ---------------------------------------------------------------- F5: media gallery

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun mediaGalleryFromGroupInfoListsPhotosFilesAndLinks() {
        val id = sharedGroup()
        Groups.say(id, peer, "", Groups.uploadPhoto(peer).first)
        // A document upload whose bytes start with the PDF header.
        Groups.say(id, peer, "", Groups.upload(peer, "plan.pdf", "application/pdf", "document", "%PDF-1.4".toByteArray()).first)
        Groups.say(id, peer, "смотри https://example.org/news")
        openChat(owner, id)
        waitInChat("смотри https://example.org/news")
        compose.onNode(hasText("Клуб") and hasAnyAncestor(hasTestTag("gc_chat_header"))).performClick()
        compose.waitForText("Медиа и файлы")
        compose.onNodeWithText("Медиа и файлы").performClick()
        // Each tab label carries its count. One photo, one file and one link were sent above, so
        // each count is 1.
        compose.waitForText("Фото: 1")
        compose.onNodeWithText("Файлы: 1").performClick()
        compose.waitForText("📎 plan.pdf")
        compose.onNodeWithText("Ссылки: 1").performClick()
        compose.waitForText("https://example.org/news")
    }

}
