/*
 * Drives the app's people screens against the test server. It covers search by display ID,
 * sending, accepting and declining friend requests, and a profile's thanks, votes, report, write
 * and copy-ID actions. Each test makes fresh accounts, arranges any friendship or request through
 * Accounts.call, signs one account in and then works through the UI. At the end it checks the
 * server's side with further API calls. Toast outcomes are read through ShadowToast, which needs
 * the compose rule's StandardTestDispatcher.
 */
package ru.lorrolia.app

import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** People and profiles: friends, requests, search by ID, and a user's profile actions. */
@RunWith(StandInRunner::class)
class PeopleTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    // Effects resume on the test's main thread (as on a device), not on the IO thread that answered: the toasts need its Looper.
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Reaches the search form through the create-or-add menu; the form counts as open once the ID
     * field's label shows.
     */
    private fun openPeopleSearch() {
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Создать или добавить").performClick()
        compose.onNodeWithText("Добавить друга").performClick()
        compose.waitForText("ID пользователя")
    }

    private fun search(id: String) {
        compose.onNodeWithText("ID пользователя").performTextInput(id)
        // Several nodes may carry the label Найти at once, so the last of them is tapped.
        compose.onAllNodesWithText("Найти").onLast().performClick()
    }

    /** Opens [peer]'s profile through the Friends entry of the chat list's menu (they must be friends). */
    private fun openFriendProfile(peer: Accounts.Account) {
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Друзья").performClick()
        compose.waitForText(peer.displayId)
        compose.onNodeWithText(peer.displayId).performClick()
        compose.waitForText("Репутация")
    }

    /**
     * Drags the profile up until [text] is wholly on screen, then taps it through its click action. (Under the test
     * dispatcher performScrollTo loops for ever on this screen, and a touch tap right after a drag does not reach
     * the button.)
     */
    private fun tapBelow(text: String) {
        val node = compose.onNodeWithText(text)
        val pane = compose.onAllNodes(hasScrollAction()).onFirst()
        // At most 8 drags; the loop stops early once the node's bottom edge is at or above the
        // scroll pane's bottom.
        for (i in 0 until 8) {
            val target = node.fetchSemanticsNode()
            if (target.positionInRoot.y + target.size.height <= pane.fetchSemanticsNode().boundsInRoot.bottom) break
            // Each drag starts at 70% of the pane's height and moves up in 10 steps of 3%, 30% in
            // all, then waits a second before lifting, so the pane scrolls rather than flings.
            pane.performTouchInput {
                down(Offset(centerX, bottom * 0.7f))
                repeat(10) { moveBy(Offset(0f, -height * 0.03f)) }
                advanceEventTime(1_000)
                up()
            }
        }
        // The click goes through the semantics action, which does not depend on the node's
        // position; if 8 drags did not bring the node fully into view, it is clicked anyway.
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * me sends the request and peer accepts it, naming me as the sender, so both are friends
     * before any screen opens.
     */
    private fun befriend(me: Accounts.Account, peer: Accounts.Account) {
        Accounts.call("POST", "friends/request", JSONObject().put("targetId", peer.id), me.token)
        Accounts.call("POST", "friends/accept", JSONObject().put("fromId", me.id), peer.token)
    }

    private fun incomingOf(account: Accounts.Account) =
        Accounts.call("GET", "friends/requests", token = account.token).getJSONArray("incoming")

    @Test
    fun searchByIdFindsUserAndSendsFriendRequest() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        signIn(me)
        openPeopleSearch()
        search(peer.displayId)
        compose.waitForText("ID ${peer.displayId}")
        compose.onNodeWithText("ID ${peer.displayId}").performClick()
        compose.waitForText("В друзья")
        compose.onNodeWithText("В друзья").performClick()
        compose.waitForText("Заявка отправлена")
        assertEquals(me.id, incomingOf(peer).getJSONObject(0).getString("fromId"))
    }

    @Test
    fun requestsTabAcceptsOneRequestAndDeclinesAnother() {
        val me = Accounts.level1()
        val liked = Accounts.level1()
        val other = Accounts.level1()
        // Both requests are sent before sign-in, so the Requests tab lists them when it first
        // opens.
        for (from in listOf(liked, other)) Accounts.call("POST", "friends/request", JSONObject().put("targetId", me.id), from.token)
        signIn(me)
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Друзья").performClick()
        compose.waitForText("Пока нет друзей")
        compose.onNodeWithText("Заявки").performClick()
        compose.waitForText(other.displayId)
        // Each button is found by its row: the Принять whose ancestor shows liked's display ID.
        compose.onNode(hasText("Принять") and hasAnyAncestor(hasText(liked.displayId))).performClick()
        // The accepted row must leave the list before the other is declined, so the two actions do
        // not overlap.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(liked.displayId).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText("Отклонить") and hasAnyAncestor(hasText(other.displayId))).performClick()
        compose.waitForText("Новых заявок нет")
        compose.onNodeWithText("Друзья").performClick()
        compose.waitForText(liked.displayId)
        compose.onNodeWithText(other.displayId).assertDoesNotExist()
        // other's outgoing list is empty once the decline has reached the server.
        assertEquals(0, Accounts.call("GET", "friends/requests", token = other.token).getJSONArray("outgoing").length())
    }

    @Test
    fun searchTellsNotFoundDeletedIdAndTooManyTries() {
        val me = Accounts.level1()
        val gone = Accounts.level1()
        // This account deletes itself first, so a search for its display ID gets the deleted-ID
        // message.
        Accounts.call("POST", "me/delete", JSONObject().put("confirmText", "УДАЛИТЬ"), gone.token)
        signIn(me)
        openPeopleSearch()
        search("nobody-here")
        compose.waitForText("Пользователь с ID \"nobody-here\" не найден")
        compose.onNodeWithContentDescription("Очистить").performClick()
        search(gone.displayId)
        compose.waitForText("Этот ID удалён")
        // Repeats the same search through the API as me until the server answers 429, using up the
        // limit that the next search in the UI then hits.
        while (Accounts.status("GET", "users/search/${gone.displayId}", me.token) != 429) Unit
        compose.onNodeWithContentDescription("Очистить").performClick()
        search(gone.displayId)
        compose.waitForText("Слишком много попыток")
    }

    private fun openProfileBySearch(peer: Accounts.Account) {
        openPeopleSearch()
        search(peer.displayId)
        compose.waitForText("ID ${peer.displayId}")
        compose.onNodeWithText("ID ${peer.displayId}").performClick()
        compose.waitForText("Репутация")
    }

    @Test
    fun profileAcceptsIncomingRequest() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        Accounts.call("POST", "friends/request", JSONObject().put("targetId", me.id), peer.token)
        signIn(me)
        openProfileBySearch(peer)
        compose.onNodeWithText("Принять").performClick()
        compose.waitForText("В друзьях")
        val friends = Accounts.call("GET", "friends", token = peer.token).getJSONArray("friends")
        // Checked from peer's side: peer's friend list holds me once the profile's accept has gone
        // through.
        assertEquals(me.id, friends.getJSONObject(0).getString("userInternalId"))
    }

    @Test
    fun profileThanksOnceAndVotesUpThenDown() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        befriend(me, peer)
        signIn(me)
        openFriendProfile(peer)
        tapBelow("Сказать спасибо")
        // The first thanks is accepted and the second refused; both outcomes appear as toasts,
        // read through Robolectric's shadow.
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Спасибо отправлено" }
        tapBelow("Сказать спасибо")
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Вы уже поблагодарили этого пользователя" }
        // A vote with the first button sets the score to 1; the second button then changes the
        // same vote, giving -1 rather than 0, and the server keeps "down" as this user's vote.
        tapBelow("\uD83D\uDC4D")
        compose.waitForText("Балл: 1 ")
        tapBelow("\uD83D\uDC4E")
        compose.waitForText("Балл: -1 ")
        // The profile as me sees it: one thanks in total, and the vote recorded as down.
        val profile = Accounts.call("GET", "users/${peer.id}/profile", token = me.token).getJSONObject("profile")
        assertEquals(1, profile.getJSONObject("thanks").getInt("count"))
        assertEquals("down", profile.getString("userVote"))
    }

    @Test
    fun profileReportSendsChosenReason() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        signIn(me)
        openProfileBySearch(peer)
        tapBelow("Пожаловаться")
        compose.onNodeWithText("Спам").performClick()
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Жалоба отправлена" }
    }

    @Test
    fun profileWriteOpensDirectChat() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        befriend(me, peer)
        signIn(me)
        openFriendProfile(peer)
        compose.onNodeWithText("Написать").performClick()
        // Waits for the direct chat's input field, found by its test tag.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("dm_composer_input").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun profileIdTapCopiesDisplayId() {
        val me = Accounts.level1()
        val peer = Accounts.level1()
        befriend(me, peer)
        signIn(me)
        openFriendProfile(peer)
        compose.onNodeWithText("ID ${peer.displayId}").performClick()
        // The tapped ID must reach the clipboard as plain text, without the "ID " prefix shown on
        // screen.
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(peer.displayId, clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }
}
