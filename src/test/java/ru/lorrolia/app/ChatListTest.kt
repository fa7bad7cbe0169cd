/*
 * Drives the chat list screen end to end against a live backend. Each test first builds its own
 * server state through Accounts.call (groups, channels, joins, pins, mutes, messages), then signs
 * in, launches the app and checks rows, filters, search results and row-action sheets by Compose
 * test tags and texts. Server effects of UI actions are confirmed by polling the same HTTP API
 * until it reflects them. Row keys join a kind prefix with a server id: "gc:" for groups, "ch:"
 * for channels and "dm:" with the peer's user id. Setup calls come before openList because the
 * list loads at launch; later server changes need a pull to refresh.
 */
package ru.lorrolia.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.time.Instant
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The chat list: list and filters, global search, row actions, the "create or add" menu. */
@RunWith(StandInRunner::class)
class ChatListTest {
    /**
     * The rule starts with no activity; openList launches the app itself, and only after the
     * account is signed in.
     */
    @get:Rule
    // Effects resume on the test's main thread (as on a device): the row actions' toasts need its Looper.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Creates a public group owned by owner and returns the id from the response's "chat" object;
     * that id feeds the "gc:<id>" row keys and the group-chats paths.
     */
    private fun createGroup(owner: Accounts.Account, title: String): String = Accounts.call(
        "POST", "group-chats", JSONObject().put("title", title).put("accessType", "public"), owner.token,
    ).getJSONObject("chat").getString("id")

    /**
     * Reads the new id from the "channel" object; rows for it are keyed "ch:<id>".
     */
    private fun createChannel(owner: Accounts.Account, title: String): String = Accounts.call(
        "POST", "channels", JSONObject().put("title", title), owner.token,
    ).getJSONObject("channel").getString("id")

    private fun joinGroup(me: Accounts.Account, groupId: String) {
        // The response is ignored; only the membership matters, so that the group appears in me's
        // list.
        Accounts.call("POST", "group-chats/$groupId/join", JSONObject(), me.token)
    }

    private fun subscribe(me: Accounts.Account, channelId: String) {
        // Subscribing puts the channel into me's list, which unsubscribeRemovesChannelRow later
        // removes.
        Accounts.call("POST", "channels/$channelId/subscribe", JSONObject(), me.token)
    }

    /** Signs [me] in, opens the app and waits for the chat list to show [text]. */
    private fun openList(me: Accounts.Account, text: String) {
        // Signing in before launchApp lets the app start with me's session.
        signIn(me)
        launchApp()
        // Waiting for text means later steps never act on a list that has not loaded yet.
        compose.waitForText(text)
    }

    /**
     * The tag is "dialog_row_" plus the key, for example "dialog_row_gc:42" for group id 42;
     * actions on it fail unless exactly one node matches.
     */
    private fun row(key: String): SemanticsNodeInteraction = compose.onNodeWithTag("dialog_row_$key")

    /**
     * Polls for up to 15 s until no node carries the row tag, so a removal that needs a server
     * round trip is awaited rather than checked once.
     */
    private fun rowGone(key: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dialog_row_$key").fetchSemanticsNodes().isEmpty() }

    /**
     * Used where rows vanish through filtering or search, with no key to look up.
     */
    private fun textGone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Long-presses the row and picks the action of [actionTag] in its sheet. */
    private fun rowAction(key: String, actionTag: String) {
        // The long press opens the action sheet; the wait covers its appearance, since clicking
        // before the sheet is composed would find no node.
        row(key).performTouchInput { longClick() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTag(actionTag).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(actionTag).performClick()
    }

    /**
     * Gives server polls 15 s, longer than the 5 s used for UI-only waits.
     */
    private fun waitForServer(check: () -> Boolean) = compose.waitUntil(15_000, check)

    /**
     * Top edge in root coordinates: a smaller value is higher on screen, which the pin test
     * compares.
     */
    private fun top(key: String) = row(key).getUnclippedBoundsInRoot().top

    // ---------------------------------------------------------------- C1: the list


    @Test
    fun bubbleShowsOnlyTheChosenKind() {
        val me = Accounts.level1()
        createGroup(me, "Группа фильтра")
        createChannel(me, "Канал фильтра")
        openList(me, "Канал фильтра")
        compose.waitForText("Группа фильтра")
        // The channels bubble must hide the group, the chats bubble must hide the channel, and
        // "all" brings both back.
        compose.onNodeWithTag("dialogs_filter_channels").performClick()
        textGone("Группа фильтра")
        compose.onNodeWithText("Канал фильтра").assertExists()
        compose.onNodeWithTag("dialogs_filter_chats").performClick()
        compose.waitForText("Группа фильтра")
        textGone("Канал фильтра")
        compose.onNodeWithTag("dialogs_filter_all").performClick()
        compose.waitForText("Канал фильтра")
        compose.onNodeWithText("Группа фильтра").assertExists()
    }

    @Test
    fun emptyCategoryShowsHint() {
        val me = Accounts.level1()
        createGroup(me, "Одна группа")
        openList(me, "Одна группа")
        // Me owns only a group, so the channels category is empty and shows its hint.
        compose.onNodeWithTag("dialogs_filter_channels").performClick()
        compose.waitForText("В этой категории пока ничего нет")
    }

    @Test
    fun titleSearchKeepsMatchingRows() {
        val me = Accounts.level1()
        createGroup(me, "Альфа-группа")
        createGroup(me, "Бета-группа")
        openList(me, "Альфа-группа")
        compose.waitForText("Бета-группа")
        // The lower-case query "альфа" must still keep "Альфа-группа" while "Бета-группа" leaves
        // the list.
        compose.onNodeWithTag("dialogs_search").performTextInput("альфа")
        textGone("Бета-группа")
        compose.onNodeWithText("Альфа-группа").assertExists()
    }

    @Test
    fun titleSearchWithoutMatchesSaysNothingFound() {
        val me = Accounts.level1()
        createGroup(me, "Гамма-группа")
        openList(me, "Гамма-группа")
        compose.onNodeWithTag("dialogs_search").performTextInput("щщщ")
        compose.waitForText("Ничего не найдено")
    }

    @Test
    fun pullToRefreshShowsServerChanges() {
        val me = Accounts.level1()
        val owner = Accounts.level1()
        val group = createGroup(owner, "Старое название")
        joinGroup(me, group)
        openList(me, "Старое название")
        // The title changes on the server after the list has loaded; only the swipe-down refresh
        // is expected to bring the new one in.
        Accounts.call("PATCH", "group-chats/$group", JSONObject().put("title", "Новое название"), owner.token)
        compose.onNodeWithTag("dialogs_list").performTouchInput { swipeDown() }
        compose.waitForText("Новое название")
    }

    @Test
    fun globalSearchFindsPersonByIdAndOpensProfile() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        createGroup(me, "Моя группа")
        openList(me, "Моя группа")
        // The peer shares no chat with me, so it can only come from the global "Люди в LORROLIA"
        // section. Clicking its "ID …" entry opens a profile, recognised by "Репутация".
        compose.onNodeWithTag("dialogs_search").performTextInput(peer.displayId)
        compose.waitForText("Люди в LORROLIA")
        compose.onNodeWithText("ID ${peer.displayId}").performClick()
        compose.waitForText("Репутация")
    }

    @Test
    fun encryptedDirectMessageShowsDecryptedPreview() {
        val me = Accounts.level1()
        val peer = Peer()
        try {
            openList(me, "Каналы")
            // Calling waitForIdle inside the condition lets the app keep running between polls.
            // The peer's message is sent only once the server lists exactly one e2ee device for
            // me.
            compose.waitUntil(15_000) {
                compose.waitForIdle()
                Accounts.call("GET", "users/${me.id}/e2ee/devices", token = me.token).getJSONArray("devices").length() == 1
            }
            peer.sendE2ee(me.id, "Тайное превью")
            // The peer sends encrypted text, so the plain text showing in the list means the
            // preview was decrypted on the device.
            compose.waitForText("Тайное превью")
        } finally {
            // In finally, so the peer is closed even when a wait times out.
            peer.close()
        }
    }

    @Test
    fun globalSearchFindsGroupsAndChannelsNotJoinedAndOpensTheGroup() {
        val me = Accounts.level1()
        val owner = Accounts.level1()
        // Owner's group and channel, which me never joins. Searching "Находка" must show both the
        // chats and the channels sections, and opening the group shows "Вступить".
        createGroup(owner, "Находка-группа")
        createChannel(owner, "Находка-канал")
        createGroup(me, "Своя группа")
        openList(me, "Своя группа")
        compose.onNodeWithTag("dialogs_search").performTextInput("Находка")
        compose.waitForText("Чаты в LORROLIA")
        compose.waitForText("Каналы в LORROLIA")
        compose.onNodeWithText("Находка-группа").performClick()
        compose.waitForText("Вступить")
    }

    @Test
    @ThroughRelay
    fun offlineRefreshKeepsTheRowsAndWarns() {
        val me = Accounts.level1()
        createGroup(me, "Группа без сети")
        openList(me, "Группа без сети")
        // Connection is cut after the list has loaded, so the refresh fails: the saved rows must
        // stay and the offline warning appear.
        Relay.cut()
        compose.onNodeWithTag("dialogs_list").performTouchInput { swipeDown() }
        compose.waitForText("Нет соединения с сервером. Показаны сохранённые чаты.")
        compose.onNodeWithText("Группа без сети").assertExists()
    }

    @Test
    fun pinnedRowMovesToTopAndIsSaved() {
        val me = Accounts.level1()
        val older = createGroup(me, "Старшая группа")
        createGroup(me, "Младшая группа")
        openList(me, "Старшая группа")
        compose.waitForText("Младшая группа")
        // Pins the group created first, then polls chat-pins until the serialized pin array
        // contains its id.
        rowAction("gc:$older", "dialog_action_pin")
        waitForServer {
            Accounts.call("GET", "chat-pins", token = me.token).getJSONArray("pins").toString()
                .contains("\"id\":\"$older\"")
        }
        // The pinned row's top must end up above "Младшая группа", and the pinned icon must show.
        compose.waitUntil(5_000) { top("gc:$older") < compose.onNodeWithText("Младшая группа").getUnclippedBoundsInRoot().top }
        compose.onNodeWithContentDescription("Закреплён").assertExists()
    }


    @Test
    fun mutesFromServerShowOnStart() {
        val me = Accounts.level1()
        val group = createGroup(me, "Тихая группа")
        // The mute is stored on the server before launch with code "forever" and key "gc:<id>",
        // the same format as the row keys. The icon must then appear on start without any UI
        // action.
        Accounts.call("PUT", "me/mutes", JSONObject().put("key", "gc:$group").put("code", "forever"), me.token)
        openList(me, "Тихая группа")
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription("Уведомления выключены").fetchSemanticsNodes().isNotEmpty()
        }
    }


    @Test
    fun muteForATimeThenUnmuteReachesTheServer() {
        val me = Accounts.level1()
        val group = createGroup(me, "Шумная группа")
        openList(me, "Шумная группа")
        rowAction("gc:$group", "dialog_action_mute")
        // After the mute_8h option, both the icon and the server's mute list are checked; me is a
        // fresh account, so one key means this group. Unmuting must bring the count back to 0.
        compose.onNodeWithTag("mute_8h").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription("Уведомления выключены").fetchSemanticsNodes().isNotEmpty()
        }
        waitForServer { Accounts.call("GET", "me/mutes", token = me.token).getJSONArray("keys").length() == 1 }
        rowAction("gc:$group", "dialog_action_unmute")
        waitForServer { Accounts.call("GET", "me/mutes", token = me.token).getJSONArray("keys").length() == 0 }
    }

    @Test
    fun sixthPinIsRefused() {
        val me = Accounts.level1()
        val pins = JSONArray()
        (1..5).forEach { pins.put(JSONObject().put("kind", "groupchat").put("id", createGroup(me, "Пин $it"))) }
        Accounts.call("PUT", "chat-pins", JSONObject().put("pins", pins), me.token)
        val channel = createChannel(me, "Шестой канал")
        openList(me, "Пин 1")
        compose.onNodeWithTag("dialogs_filter_channels").performClick()
        compose.waitForText("Шестой канал")
        // The sixth pin must be refused by a toast, and the server must still hold exactly five
        // pins.
        rowAction("ch:$channel", "dialog_action_pin")
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Можно закрепить не больше 5 чатов" }
        assertEquals(5, Accounts.call("GET", "chat-pins", token = me.token).getJSONArray("pins").length())
    }

    @Test
    fun deleteDirectChatRemovesRow() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        // A direct message from peer creates me's row keyed "dm:<peer id>".
        Accounts.sendDm(peer, me, "Привет на удаление")
        openList(me, "Привет на удаление")
        rowAction("dm:${peer.id}", "dialog_action_delete")
        compose.onNodeWithTag("confirm_yes").performClick()
        rowGone("dm:${peer.id}")
        // Me is a fresh account whose only dialog was this one, so zero dialogs on the server
        // shows the deletion reached it.
        assertEquals(0, Accounts.call("GET", "dialogs", token = me.token).getJSONArray("dialogs").length())
    }

    @Test
    fun leaveGroupRemovesRow() {
        val me = Accounts.level1()
        val owner = Accounts.level1()
        val group = createGroup(owner, "Группа на выход")
        joinGroup(me, group)
        openList(me, "Группа на выход")
        // For a group, the same delete action leaves it; afterwards me's group-chats list on the
        // server must be empty.
        rowAction("gc:$group", "dialog_action_delete")
        compose.onNodeWithTag("confirm_yes").performClick()
        rowGone("gc:$group")
        assertEquals(0, Accounts.call("GET", "group-chats", token = me.token).getJSONArray("chats").length())
    }

    @Test
    fun unsubscribeRemovesChannelRow() {
        val me = Accounts.level1()
        val owner = Accounts.level1()
        val channel = createChannel(owner, "Канал на выход")
        subscribe(me, channel)
        openList(me, "Канал на выход")
        // For a channel, the delete action unsubscribes; me's channel list on the server must be
        // empty afterwards.
        rowAction("ch:$channel", "dialog_action_delete")
        compose.onNodeWithTag("confirm_yes").performClick()
        rowGone("ch:$channel")
        assertEquals(0, Accounts.call("GET", "channels", token = me.token).getJSONArray("channels").length())
    }

    @Test
    fun openingChatClearsItsMentionMark() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        val group = createGroup(me, "Группа с упоминанием")
        joinGroup(peer, group)
        // The peer's message names me as "@<displayId>", which gives me a mention mark that shows
        // as "@" in the list. Opening the row must clear all of me's chat marks on the server.
        Accounts.call("POST", "group-chats/$group/messages", JSONObject().put("text", "@${me.displayId} глянь"), peer.token)
        openList(me, "Группа с упоминанием")
        compose.waitForText("@")
        row("gc:$group").performClick()
        waitForServer {
            Accounts.call("GET", "me/chat-marks", token = me.token).getJSONObject("marks").length() == 0
        }
    }

    // C5, the "create or add" menu and "join by link": ChannelsTest drives each entry to its end
    // (createChannelFromMenuOpensItAndShowsPostsLive, createGroupFromMenuOpensIt, joinByInviteLinkOpensTheGroup).
}
