package ru.lorrolia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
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
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.lorrolia.app.core.network.objects

/** Groups and their messages made straight on the stand-in, for the group chat and group admin tests. */
internal object Groups {
    /** A 1x1 PNG. */
    val png: ByteArray = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
        Base64.DEFAULT,
    )

    fun create(owner: Accounts.Account, title: String, access: String = "public"): String =
        Accounts.call("POST", "group-chats", JSONObject().put("title", title).put("accessType", access), owner.token)
            .getJSONObject("chat").getString("id")

    fun join(chatId: String, who: Accounts.Account) {
        Accounts.call("POST", "group-chats/$chatId/join", JSONObject(), who.token)
    }

    fun say(chatId: String, who: Accounts.Account, text: String, uploadId: String? = null): String {
        val body = JSONObject().put("text", text)
        if (uploadId != null) body.put("uploadIds", org.json.JSONArray().put(uploadId))
        return Accounts.call("POST", "group-chats/$chatId/messages", body, who.token).getJSONObject("message").getString("id")
    }

    fun messages(chatId: String, who: Accounts.Account): List<JSONObject> =
        Accounts.call("GET", "group-chats/$chatId/messages?limit=100", null, who.token).optJSONArray("messages").objects()

    fun detail(chatId: String, who: Accounts.Account): JSONObject = Accounts.call("GET", "group-chats/$chatId", null, who.token)

    fun members(chatId: String, who: Accounts.Account): List<JSONObject> =
        Accounts.call("GET", "group-chats/$chatId/members", null, who.token).optJSONArray("members").objects()

    fun roleOf(chatId: String, owner: Accounts.Account, user: Accounts.Account): String? =
        members(chatId, owner).firstOrNull { it.optString("userId") == user.id }?.optString("role")

    /** Uploads [png] as a photo of [who]; returns the upload id and storage key. */
    fun uploadPhoto(who: Accounts.Account): Pair<String, String> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", "photo")
            .addFormDataPart("file", "pic.png", png.toRequestBody("image/png".toMediaType()))
            .build()
        val request = Request.Builder().url(StandIn.url + "/api/uploads").post(body)
            .header("Authorization", "Bearer ${who.token}").build()
        OkHttpClient().newCall(request).execute().use { response ->
            val json = JSONObject(response.body!!.string())
            return json.getString("uploadId") to json.getString("storageKey")
        }
    }
}

/** Group chats (issue 9): open and read, send, reply, edit, delete, mentions, join, reactions, pins, forward, viewer, gallery. */
@RunWith(StandInRunner::class)
class GroupChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val owner = Accounts.level1()
    private val peer = Accounts.level1()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        scenario?.close()
    }

    /** A public group of [owner] that [peer] has joined. */
    private fun sharedGroup(title: String = "Клуб"): String = Groups.create(owner, title).also { Groups.join(it, peer) }

    /** Opens the group from the chat list, as a person would. */
    private fun openChat(me: Accounts.Account, chatId: String) {
        val title = Groups.detail(chatId, me).getJSONObject("chat").getString("title")
        signIn(me)
        scenario = launchApp()
        compose.waitForText(title)
        compose.onAllNodesWithText(title)[0].performClick()
    }

    private fun waitForComposer() =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("gc_composer_input").fetchSemanticsNodes().isNotEmpty() }

    private fun waitForServer(check: () -> Boolean) = compose.waitUntil(15_000, check)

    private fun longPress(messageId: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("gc_message_$messageId").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("gc_message_$messageId").performTouchInput { longClick() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("message_actions_sheet").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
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
        compose.waitForText("привет всем")
        compose.onNodeWithText("2 участника").assertExists()
    }


    @Test
    fun deletedGroupLocksTheOpenChat() {
        val id = sharedGroup()
        openChat(peer, id)
        waitForComposer()
        Accounts.call("POST", "group-chats/$id/delete", JSONObject(), owner.token)
        compose.waitForText("Вы больше не участник этого чата")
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
        waitForServer { Groups.messages(id, peer).any { it.optString("text") == "всем привет" && it.optString("senderId") == owner.id } }
        compose.waitForText("всем привет")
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
            Groups.messages(id, peer).any { it.optString("text") == "я иду" && it.optString("replyToGcMessageId") == question }
        }
    }


    @Test
    fun deleteRemovesOwnMessageForEveryone() {
        val id = sharedGroup()
        val mine = Groups.say(id, owner, "лишнее")
        openChat(owner, id)
        longPress(mine)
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
        assertTrue(compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().isEmpty())
    }


    // ---------------------------------------------------------------- F3: join by invite

    // ---------------------------------------------------------------- F4: reactions, pins, forward, viewer

    @Test
    fun doubleTapPutsHeartReaction() {
        val id = sharedGroup()
        val mid = Groups.say(id, peer, "нравится?")
        openChat(owner, id)
        compose.waitForText("нравится?")
        compose.onNodeWithTag("gc_message_$mid").performTouchInput { doubleClick() }
        waitForServer {
            Groups.messages(id, peer).first { it.getString("id") == mid }.optJSONArray("reactions").objects()
                .any { it.optString("emoji") == "❤️" }
        }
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
    fun forwardPostsTheMessageToAnotherGroup() {
        val id = sharedGroup()
        val other = Groups.create(owner, "Второй")
        val mid = Groups.say(id, peer, "передай дальше")
        openChat(owner, id)
        longPress(mid)
        compose.onNodeWithText("Переслать").performClick()
        compose.waitForText("Второй")
        compose.onNodeWithText("Второй").performClick()
        waitForServer { Groups.messages(other, owner).any { it.optString("text").contains("передай дальше") } }
    }


    // ---------------------------------------------------------------- F5: media gallery

}
