/*
 * Drives the app's Compose screens for the topics of an advanced group and the voice rooms in
 * them, with data seeded and checked through Accounts.call. Each test creates accounts and a group
 * on the server, signs the app in, and moves through the screens by tapping as a person would. It
 * then checks both what the screen shows and what the server reports: topic lists, topic messages
 * and the voice room's participant list. A second participant, or a second device, is a PeerSocket
 * that joins the room over its own connection and records the events it receives, so the tests can
 * assert what the app sent. Every wait goes through waitFor or the rule's waitUntil, with timeouts
 * of 10 or 15 seconds.
 */
package ru.lorrolia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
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
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import kotlin.math.abs
import org.json.JSONObject
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenCaptureService
import org.robolectric.shadows.ShadowToast

/** Topics and voice rooms of an advanced group: topic list, room, second participant, moderation, mini-bar. */
@RunWith(StandInRunner::class)
class VoiceRoomsTest {
    /**
     * The empty rule launches no activity of its own. Each test starts MainActivity through
     * launchApp and then drives whatever that activity shows.
     */
    @get:Rule
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val sockets = mutableListOf<PeerSocket>()

    @After
    fun closeSockets() = sockets.forEach { it.close() }

    @Before
    fun grantMicAndCamera() {
        // Granting both permissions on the application's shadow makes the app's permission checks
        // for the microphone and camera pass, so no request prompt has to be answered.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /** Waits for [condition], letting the host run the main thread's queue, where the voice session starts its media. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Creates a public advanced group owned by [owner] and returns its chat id. The default title
     * matches the default that openTopics taps in the chat list.
     */
    private fun advancedGroup(owner: Accounts.Account, title: String = "Клуб"): String =
        Accounts.call("POST", "group-chats", JSONObject().put("title", title).put("accessType", "public").put("isAdvanced", true), owner.token)
            .getJSONObject("chat").getString("id")

    /**
     * Reads the topic list as the server sees it, for checks that must not rely on the screen.
     */
    private fun topics(account: Accounts.Account, chatId: String) =
        Accounts.call("GET", "group-chats/$chatId/topics", null, account.token).getJSONArray("topics").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }

    /** From the chat list, as a person gets there: tap the group. */
    private fun openTopics(groupTitle: String = "Клуб"): ActivityScenario<MainActivity> {
        val scenario = launchApp()
        compose.waitForText(groupTitle)
        compose.onNodeWithText(groupTitle).performClick()
        // The topic list counts as open once a topic titled "Общий" is shown. No test creates that
        // topic, so it has to come with the group itself.
        compose.waitForText("Общий")
        return scenario
    }

    @Test
    fun textTopicOpensWithItsOwnMessagesAndSendsIntoIt() {
        val owner = Accounts.level1()
        val chatId = advancedGroup(owner)
        val topic = Accounts.call("POST", "group-chats/$chatId/topics", JSONObject().put("title", "Книги"), owner.token)
            .getJSONObject("topic").getString("id")
        Accounts.call("POST", "group-chats/$chatId/messages", JSONObject().put("text", "про книги").put("topicId", topic), owner.token)
        signIn(owner)
        openTopics()
        compose.waitForText("Книги")
        compose.onNodeWithText("Книги").performClick()
        compose.waitForText("про книги")
        // The composer can appear after the first messages do, so the test waits for its input
        // before typing.
        waitFor { compose.onAllNodesWithTag("gc_composer_input").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("gc_composer_input").performTextInput("и ещё")
        compose.onNodeWithTag("gc_composer_send").performClick()
        // The text has to be missing from Groups.messages(chatId, owner) and present in the list
        // filtered by topicId. This shows the composer posted into the open topic and not only
        // into the chat.
        waitFor { Groups.messages(chatId, owner).none { it.optString("text") == "и ещё" } &&
            Accounts.call("GET", "group-chats/$chatId/messages?topicId=$topic", null, owner.token).toString().contains("и ещё") }
    }

    @Test
    fun topicListCreatesRenamesAndDeletesVoiceTopic() {
        val owner = Accounts.level1()
        val chatId = advancedGroup(owner)
        signIn(owner)
        openTopics()

        compose.onNodeWithContentDescription("Создать тему").performClick()
        // The dialog's title field has no test tag. It is found as the editable node inside a
        // dialog instead.
        waitFor { compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Болталка")
        // onNode needs exactly one match, so this relies on the type switch being the only
        // toggleable node on screen. Turning it on is what makes the server later report topicType
        // "voice".
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Голосовой канал")
        // Waiting on the server after the label shows confirms that the title and the voice type
        // both reached it.
        compose.waitUntil(10_000) { topics(owner, chatId).any { it.optString("title") == "Болталка" && it.optString("topicType") == "voice" } }

        openTopicMenu("Болталка")
        waitFor { compose.onAllNodesWithText("Изменить").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Изменить").performClick()
        waitFor { compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // Without clearing, the new text would be added to the old title instead of replacing it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextClearance()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Эфир")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Эфир")
        compose.waitUntil(10_000) { topics(owner, chatId).any { it.optString("title") == "Эфир" } }

        openTopicMenu("Эфир")
        waitFor { compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Удалить").performClick()
        // The confirmation button has the same label as the menu item. It is matched only inside a
        // dialog, so exactly one node is found.
        waitFor { compose.onAllNodes(hasText("Удалить") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        // First the row has to vanish from the screen, then the server must no longer list the
        // topic.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Эфир").fetchSemanticsNodes().isEmpty() }
        assertTrue(topics(owner, chatId).none { it.optString("title") == "Эфир" })
    }

    /**
     * The app's user [me] and the group's owner [owner], who moderates: [me] has the smaller id, so in the room it is
     * the app that sends the offer (VoiceNegotiation) and the owner's socket that answers it.
     */
    private class Room(val me: Accounts.Account, val owner: Accounts.Account, val chatId: String, val topicId: String)

    private fun voiceRoom(): Room {
        /**
         * Sorting the two fresh accounts by id gives [me] the smaller id. The ids are Strings here
         * (inRoom compares them with userId), so the order is lexicographic.
         */
        val (me, owner) = listOf(Accounts.level1(), Accounts.level1()).sortedBy { it.id }
        val chatId = advancedGroup(owner)
        val topicId = Accounts.call(
            "POST", "group-chats/$chatId/topics", JSONObject().put("title", "Эфир").put("topicType", "voice"), owner.token,
        ).getJSONObject("topic").getString("id")
        /**
         * [me] joins the public group on the server before signing in, so the group is already in
         * their chat list when the app opens.
         */
        Accounts.call("POST", "group-chats/$chatId/join", JSONObject(), me.token)
        return Room(me, owner, chatId, topicId)
    }

    /** [room]'s user opens the topic list, taps the voice topic and waits until the app has joined the room. */
    private fun joinFromTopicList(room: Room): ActivityScenario<MainActivity> {
        signIn(room.me)
        val scenario = openTopics()
        compose.onNodeWithText("Эфир").performClick()
        // The mute button shows the room screen is up. The next wait checks that the server has
        // added [me] to the room.
        waitFor { compose.onAllNodesWithTag("voice_mute_button").fetchSemanticsNodes().isNotEmpty() }
        waitFor { inRoom(room, room.me.id) }
        return scenario
    }

    /**
     * Asks the server, with the owner's token, whether [userId] is among the room's participants.
     */
    private fun inRoom(room: Room, userId: String) =
        Accounts.call("GET", "group-chats/${room.chatId}/topics/${room.topicId}/voice", null, room.owner.token)
            .getJSONArray("participants").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .any { it.getString("userId") == userId }

    private fun ownerJoins(room: Room): PeerSocket {
        val other = PeerSocket(room.owner).also { sockets += it; it.connect(compose) }
        // The owner joins with an acknowledged "voice:join". The assertion prints the whole
        // acknowledgement when "ok" is not true.
        val ack = other.ack(compose, "voice:join", JSONObject().put("chatId", room.chatId).put("topicId", room.topicId))
        assertTrue(ack.toString(), ack.optBoolean("ok"))
        return other
    }

    @Test
    fun joinedRoomNegotiatesWithSecondParticipantAndMutes() {
        val room = voiceRoom()
        joinFromTopicList(room)
        val other = ownerJoins(room)
        // The app offers to the newcomer; the newcomer's socket answers (PeerSocket), and the app sends its ICE.
        waitFor { other.received("voice:offer") }
        // The offer has to come from the app's account, as the smaller-id rule in Room requires.
        assertEquals(room.me.id, other.last("voice:offer")!!.getString("fromUserId"))
        // Two tiles means the app shows itself and the owner.
        waitFor { compose.onAllNodesWithTag("voice_participant_tile").fetchSemanticsNodes().size == 2 }

        compose.onNodeWithTag("voice_mute_button").performClick()
        waitFor {
            // The latest "voice:updated" roster the owner received must list [me] as muted. Until
            // the owner has received one, the wait keeps polling.
            val roster = other.last("voice:updated")?.optJSONArray("participants") ?: return@waitFor false
            (0 until roster.length()).map { roster.getJSONObject(it) }.any { it.getString("userId") == room.me.id && it.optBoolean("muted") }
        }
        // The mute button's description switches to the unmute label, which shows the screen
        // followed the change.
        waitFor { compose.onAllNodesWithContentDescription("Включить микрофон").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The gain the app has set on [userId]'s incoming audio track (the stand-in track keeps it). */
    private fun remoteGain(userId: String): Double? {
        // Gives null until the active session has a peer for [userId]. It then reads two private
        // fields by reflection, the peer's remoteAudioTrack and that track's volume, so renaming
        // either field breaks this test.
        val session = app.voiceSessionHost.active.value?.manager?.peers?.get(userId) ?: return null
        val track = session.javaClass.getDeclaredField("remoteAudioTrack").apply { isAccessible = true }.get(session) ?: return null
        return track.javaClass.getDeclaredField("volume").apply { isAccessible = true }.getDouble(track)
    }

    @Test
    fun volumeSetOnAParticipantsTileReachesTheirAudio() {
        val room = voiceRoom()
        joinFromTopicList(room)
        ownerJoins(room)
        // A gain of exactly 1.0 means the owner's incoming track exists at its default, before the
        // test changes anything.
        waitFor { remoteGain(room.owner.id) == 1.0 }
        // All tiles share one tag, so the owner's tile is picked by also containing the owner's
        // displayId.
        val ownerTile = hasTestTag("voice_participant_tile") and hasText(room.owner.displayId, substring = true)
        waitFor { compose.onAllNodes(ownerTile).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(ownerTile).performClick()
        // The volume slider is the only node with a SetProgress action. Setting it to 35 puts
        // "Громкость: 35%" on screen and, through the app, a gain of 0.35 on the owner's track (35
        // / 100).
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(35f) }
        waitFor { compose.onAllNodesWithText("Громкость: 35%").fetchSemanticsNodes().isNotEmpty() }
        waitFor { remoteGain(room.owner.id) == 0.35 }
    }

    @Test
    fun moderatorKickTakesTheUserOutOfTheRoom() {
        val room = voiceRoom()
        joinFromTopicList(room)
        val moderator = ownerJoins(room)
        // The moderator kicks once the app shows them and hears them, not while it is still negotiating.
        waitFor { remoteGain(room.owner.id) == 1.0 && compose.onAllNodesWithTag("voice_participant_tile").fetchSemanticsNodes().size == 2 }
        // The kick is sent without waiting for an acknowledgement. The test watches the app's
        // notice and then the server's participant list instead.
        moderator.emit("voice:kick", JSONObject().put("chatId", room.chatId).put("topicId", room.topicId).put("targetUserId", room.me.id))
        waitFor { compose.onAllNodesWithText("Вас исключили из канала").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(!inRoom(room, room.me.id))
    }

    @Test
    fun miniBarShowsWhileTheRoomRunsOffScreenAndLeavesIt() {
        val room = voiceRoom()
        joinFromTopicList(room)
        // Going back leaves the room screen while the session keeps running. Being still in the
        // room on the server and seeing the mini-bar both show this.
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor { compose.onAllNodesWithTag("voice_mini_bar").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("Общий")
        assertTrue(inRoom(room, room.me.id))

        // Leaving from the mini-bar must end the session on the server first, and only then remove
        // the bar.
        compose.onNodeWithTag("voice_mini_leave").performClick()
        waitFor { !inRoom(room, room.me.id) }
        waitFor { compose.onAllNodesWithTag("voice_mini_bar").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun screenShareAndWebcamReachTheOtherParticipant() {
        val room = voiceRoom()
        val scenario = joinFromTopicList(room)
        val other = ownerJoins(room)
        waitFor { other.received("voice:offer") }
        // Checks whether the owner has received any "voice:media-state" from [me] with the flag
        // [key] set to true.
        val mediaState = { key: String -> other.received("voice:media-state") { it.getString("userId") == room.me.id && it.optBoolean(key) } }

        compose.onNodeWithTag("voice_screen_button").performClick()
        waitFor { compose.onAllNodesWithText("Начать").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Начать").performClick()
        compose.waitForIdle()
        // The system's part: the consent screen answers, then the capture service the app asks for is started.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The first activity the app started for a result, expected to be the capture consent
            // screen, is answered with RESULT_OK and an empty Intent.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        }
        var service: Intent? = null
        waitFor {
            // Started services are taken off Robolectric's queue until the capture service turns
            // up. Services started before it are dropped, and the sequence ends at null when the
            // queue is empty.
            service = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == VoiceScreenCaptureService::class.java.name }
            service != null
        }
        // Robolectric only records the start request, so the test creates the service itself and
        // delivers one start command (flags 0, startId 1).
        Robolectric.buildService(VoiceScreenCaptureService::class.java, service).create().startCommand(0, 1)
        waitFor { mediaState("screenSharing") }
        // After the socket event, the server's participant entry for [me] must show screen sharing
        // as well.
        val me = Accounts.call("GET", "group-chats/${room.chatId}/topics/${room.topicId}/voice", null, room.owner.token)
            .getJSONArray("participants").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.getString("userId") == room.me.id }
        assertTrue(me.optBoolean("screenSharing"))

        // The stand-in camera gives no frames, so the app turns it off again after its first-frame wait: check it went on.
        compose.onNodeWithTag("voice_camera_button").performClick()
        waitFor { mediaState("webcamOn") }
    }

    @Test
    fun sessionOnAnotherDeviceIsHandedOverWhenConfirmed() {
        val room = voiceRoom()
        // A second device signed in as [me] joins the room first, so the app finds an existing
        // session when it opens the topic.
        val otherDevice = PeerSocket(room.me).also { sockets += it; it.connect(compose) }
        val ack = otherDevice.ack(compose, "voice:join", JSONObject().put("chatId", room.chatId).put("topicId", room.topicId))
        assertTrue(ack.toString(), ack.optBoolean("ok"))
        signIn(room.me)
        openTopics()
        compose.onNodeWithText("Эфир").performClick()
        waitFor { compose.onAllNodesWithText("Перенести его сюда?", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("OK").performClick()
        // The room now holds the app's session in place of the other device's.
        waitFor {
            // [me] has to be in the room under a clientId other than the one the first device's
            // join returned. That shows the app's session replaced it.
            Accounts.call("GET", "group-chats/${room.chatId}/topics/${room.topicId}/voice", null, room.owner.token)
                .getJSONArray("participants").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .any { it.getString("userId") == room.me.id && it.getString("clientId") != ack.getString("clientId") }
        }
        waitFor { compose.onAllNodesWithText("Перенести его сюда?", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /** Clicks the menu button of the topic row titled [title] (the one level with it). */
    private fun openTopicMenu(title: String) {
        // The menu button is matched to its row by vertical position. The button whose top lies
        // nearest the title's top wins: with the title at 120 and buttons at 40, 116 and 192, the
        // one at 116 (off by 4) is clicked.
        val titleTop = compose.onNodeWithText(title).getUnclippedBoundsInRoot().top
        val buttons = compose.onAllNodesWithContentDescription("Действия с темой")
        (0 until buttons.fetchSemanticsNodes().size).map { buttons[it] }
            .minBy { abs((it.getUnclippedBoundsInRoot().top - titleTop).value) }
            .performClick()
    }
}
