/*
 * Exercises the group info screen through the UI, signed in as the owner, a plain member or a
 * moderator. Each outcome is checked against the server's member, ban, invite, role, reaction and
 * settings endpoints. Every test creates a new group and opens its info through openInfo, then
 * acts by visible text. Plain dialogs go through click. Dialogs with text fields run inside
 * inTextFieldDialog, where the compose clock no longer advances by itself. In there, tap, settle
 * and settleUntil drive frames, the main looper and layout by hand instead of waitUntil.
 */
package ru.lorrolia.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.lorrolia.app.core.network.objects

/** Group administration: the group info screen and the permission rules it rests on. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class GroupAdminTest {
    @get:Rule
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * JUnit makes a new instance per test, so each test gets two new accounts: owner creates the
     * group, and peer joins it or is acted on.
     */
    private val owner = Accounts.level1()
    private val peer = Accounts.level1()
    /**
     * Set by openInfo and closed after each test. It stays null for a test that never launched the
     * app.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        scenario?.close()
    }

    /**
     * Only a public group gets peer joined at once. For any other access value peer stays outside,
     * and the test sends its own join request when it needs one.
     */
    private fun sharedGroup(access: String = "public"): String =
        Groups.create(owner, "Клуб", access).also { if (access == "public") Groups.join(it, peer) }

    /** Opens the group from the chat list as [me], then its info from the chat header. */
    private fun openInfo(me: Accounts.Account) {
        signIn(me)
        scenario = launchApp()
        compose.waitForText("Клуб")
        compose.onAllNodesWithText("Клуб")[0].performClick()
        // The title also shows in the chat list, so only the node under the chat header opens the
        // info screen.
        val header = hasText("Клуб") and hasAnyAncestor(hasTestTag("gc_chat_header"))
        compose.waitUntil(15_000) { compose.onAllNodes(header).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(header).performClick()
        compose.waitForText("Медиа и файлы")
    }

    /** Clicks the one node showing [text] once it is there (the tall screen composes the whole info list). */
    private fun click(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Fails at once when more than one node matches, rather than clicking whichever comes
        // first.
        val count = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
        check(count == 1) { "$count nodes with text $text" }
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Behaves exactly like click. The name only marks steps that act inside an open dialog.
     */
    private fun clickInDialog(text: String) = click(text)

    /**
     * Once a dialog with a text field is open, Compose here never gets idle (AppNotIdle), so [block] runs with the
     * clock and the main looper driven by hand, and the waits resume when the dialog has closed.
     */
    private fun inTextFieldDialog(block: () -> Unit) {
        // The settle before the block gives the dialog time to appear, and the one after gives it
        // time to close. The finally turns auto-advance back on even if the block throws, so later
        // waits in the test work again.
        compose.mainClock.autoAdvance = false
        try {
            settle()
            block()
            settle()
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    /**
     * Ten steps of 200 ms, so 2 s of virtual clock, with queued main-looper tasks run after every
     * step.
     */
    private fun settle() = repeat(10) {
        compose.mainClock.advanceTimeBy(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Steps the clock by hand (inside [inTextFieldDialog]) until [done] holds. The text fields of a dialog ask to be
     * placed again between frames, and under Robolectric nothing lays them out then (no frame runs while nothing
     * awaits one, and the window's traversal never comes): Compose stays "not idle" forever. So each step lays out
     * every Compose window by hand, as a frame would.
     */
    private fun settleUntil(done: () -> Boolean) {
        // The deadline uses wall-clock time, because the virtual clock is the thing being stepped.
        val end = System.currentTimeMillis() + 15_000
        do {
            check(System.currentTimeMillis() < end) { "condition not met in 15 s" }
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            // WindowManagerGlobal keeps the root view of each attached window in its private
            // mViews list. It is read by reflection because it is not public API.
            val global = Class.forName("android.view.WindowManagerGlobal")
            val windows = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
            windows.filterIsInstance<View>().forEach { layOut(it) }
        } while (!done())
    }

    private fun layOut(view: View) {
        // Only Compose roots are measured and laid out. Every other ViewGroup is walked so Compose
        // views nested deeper in a window are reached too.
        if (view is ViewRootForTest) view.measureAndLayoutForTest()
        if (view is ViewGroup) for (i in 0 until view.childCount) layOut(view.getChildAt(i))
    }

    private fun tap(text: String) {
        // Unlike click, tap does not wait for the node, because waitUntil is not used inside
        // inTextFieldDialog. A preceding settleUntil must already have made the node appear.
        check(compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1) { "no single node with text $text" }
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Polls through compose.waitUntil, so the UI keeps running while the server state is checked.
     */
    private fun waitForServer(check: () -> Boolean) = compose.waitUntil(15_000, check)

    /**
     * Always reads members with the owner's token, whoever is signed in. null means user is not a
     * member.
     */
    private fun memberOf(chatId: String, user: Accounts.Account): JSONObject? =
        Groups.members(chatId, owner).firstOrNull { it.optString("userId") == user.id }

    private fun invites(chatId: String): List<JSONObject> =
        Accounts.call("GET", "group-chats/$chatId/invites", null, owner.token).optJSONArray("invites").objects()

    /**
     * Keeps only the user ids, so tests can compare against a plain list such as listOf(peer.id).
     */
    private fun banned(chatId: String): List<String> =
        Accounts.call("GET", "group-chats/$chatId/banned-users", null, owner.token).optJSONArray("users").objects()
            .map { it.optString("userId") }

    // ---------------------------------------------------------------- the owner's jobs

    @Test
    fun ownerApprovesAJoinRequest() {
        val id = sharedGroup("closed")
        Groups.join(id, peer)
        openInfo(owner)
        // The closed group lists peer's request on the owner's info screen, and this accepts it.
        click("Принять")
        waitForServer { memberOf(id, peer) != null }
    }

    @Test
    fun ownerBansAMemberThenLiftsTheBan() {
        val id = sharedGroup()
        openInfo(owner)
        click(peer.displayId)
        clickInDialog("Заблокировать…")
        inTextFieldDialog { tap("Сохранить") }
        // A ban must both drop peer from the members and list peer as the only banned user.
        waitForServer { memberOf(id, peer) == null && banned(id) == listOf(peer.id) }
        click("Заблокированные")
        clickInDialog("Снять блокировку")
        waitForServer { banned(id).isEmpty() }
    }

    @Test
    fun ownerMakesAMemberModerator() {
        val id = sharedGroup()
        openInfo(owner)
        click(peer.displayId)
        clickInDialog("Сделать модератором")
        waitForServer { Groups.roleOf(id, owner, peer) == "moderator" }
    }

    @Test
    fun ownerReadsTheAuditLog() {
        val id = sharedGroup()
        // The mute is made through the API beforehand, so the log holds a mute entry as well as
        // peer's join.
        Accounts.call("POST", "group-chats/$id/members/${peer.id}/mute", JSONObject().put("duration", "1h"), owner.token)
        openInfo(owner)
        click("Журнал действий")
        compose.waitForText("Запрет писать")
        compose.waitForText("Вступление в группу")
    }

    @Test
    fun ownerDeletesTheGroup() {
        val id = sharedGroup()
        openInfo(owner)
        click("Удалить чат")
        clickInDialog("Удалить")
        // A 404 from the group's endpoint shows the group is gone. After that the info screen must
        // close.
        waitForServer { Accounts.status("GET", "group-chats/$id", owner.token) == 404 }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Медиа и файлы").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun ownerCreatesALimitedInviteAndRevokesIt() {
        val id = sharedGroup()
        openInfo(owner)
        click("Ссылки с лимитом и сроком")
        clickInDialog("Новая ссылка")
        inTextFieldDialog {
            // With a condition that is already true, the do-while still runs one iteration, so
            // settleUntil { true } advances exactly one frame.
            settleUntil { true }
            tap("Создать")
            // Waits for two things: the server listing one invite, and the UI showing exactly one
            // revoke button.
            settleUntil { invites(id).size == 1 && compose.onAllNodesWithText("Отозвать").fetchSemanticsNodes().size == 1 }
            tap("Отозвать")
            settleUntil { invites(id).single().optBoolean("revoked") }
        }
    }

    @Test
    fun ownerEditsTitleAndDescription() {
        val id = sharedGroup()
        openInfo(owner)
        click("Настройки группы")
        inTextFieldDialog {
            settleUntil { true }
            // The first text field takes the title and the second the description, matching what
            // the server check below expects.
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Клуб чтения")
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("По средам")
            settleUntil { true }
            tap("Сохранить")
        }
        waitForServer {
            Groups.detail(id, owner).getJSONObject("chat").let { it.optString("title") == "Клуб чтения" && it.optString("description") == "По средам" }
        }
    }

    @Test
    fun ownerAddsARoleAndTypesItsName() {
        val id = sharedGroup()
        openInfo(owner)
        click("Роли")
        inTextFieldDialog {
            tap("Добавить роль")
            // The name field appears only after the add has composed. Its initial text is cleared
            // before typing.
            settleUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextClearance()
            settleUntil { true }
            // Typed in two goes: the second must land after the first, in the same field.
            compose.onNode(hasSetTextAction()).performTextInput("Мод")
            settleUntil { true }
            compose.onNode(hasSetTextAction()).performTextInput("ераторы")
            settleUntil { true }
            // The first Готово closes the name editor, confirmed when no text field remains. Only
            // then is the second Готово tapped.
            tap("Готово")
            settleUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            tap("Готово")
            settleUntil { true }
        }
        waitForServer {
            Groups.detail(id, owner).getJSONObject("chat").optJSONObject("settings")?.optJSONArray("roles").objects()
                .any { it.optString("name") == "Модераторы" }
        }
    }

    @Test
    fun ownerMutesAMember() {
        val id = sharedGroup()
        openInfo(owner)
        click(peer.displayId)
        clickInDialog("Запретить писать…")
        inTextFieldDialog { tap("Сохранить") }
        // Compared with true because optBoolean yields false when the flag is absent. A missing
        // member gives null and keeps the wait going.
        waitForServer { memberOf(id, peer)?.optBoolean("muted") == true }
    }

    @Test
    fun memberLeavesTheGroup() {
        val id = sharedGroup()
        openInfo(peer)
        click("Покинуть группу")
        clickInDialog("Покинуть")
        waitForServer { memberOf(id, peer) == null }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Медиа и файлы").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun ownerRejectsAJoinRequest() {
        val id = sharedGroup("closed")
        Groups.join(id, peer)
        openInfo(owner)
        click("Нет")
        waitForServer {
            Accounts.call("GET", "group-chats/$id/join-requests", null, owner.token).optJSONArray("requests").objects().isEmpty()
        }
        // After the rejection, peer must not have become a member along the way.
        assertTrue(memberOf(id, peer) == null)
    }

    @Test
    fun ownerGivesTheRightToWriteBackFromTheMutedList() {
        val id = sharedGroup()
        Accounts.call("POST", "group-chats/$id/members/${peer.id}/mute", JSONObject().put("duration", "1h"), owner.token)
        openInfo(owner)
        click("Без права писать")
        clickInDialog("Вернуть")
        // == false needs the member to exist and be unmuted. A missing member gives null, which
        // keeps the wait going.
        waitForServer { memberOf(id, peer)?.optBoolean("muted") == false }
        // With the only muted member restored, the muted list shows its empty text.
        compose.waitForText("Никого нет")
    }

    @Test
    fun ownerTurnsReactionsOff() {
        val id = sharedGroup()
        openInfo(owner)
        click("Реакции")
        clickInDialog("Никаких")
        waitForServer {
            // An empty allowed array means no reaction is permitted. A missing array gives null
            // and keeps the wait going.
            Accounts.call("GET", "group-chats/$id/reactions-settings", null, owner.token).optJSONArray("allowed")?.length() == 0
        }
        // The toast shows the app received the save. Only then is the dialog closed with Готово,
        // after which its options must disappear.
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Реакции сохранены" }
        clickInDialog("Готово")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Никаких").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pickedImageBecomesTheGroupAvatar() {
        val id = sharedGroup()
        val file = File(app.cacheDir, "avatar.png").apply { writeBytes(Groups.png) }
        openInfo(owner)
        click("Сменить аватар")
        // openInfo has set scenario, so the !! holds here.
        scenario!!.answerPicker(file)
        waitForServer { Groups.detail(id, owner).getJSONObject("chat").optString("avatarStorageKey").isNotEmpty() }
    }

    @Test
    fun ownerSharesTheGroupLink() {
        val id = sharedGroup()
        val token = Groups.detail(id, owner).getJSONObject("chat").getString("inviteToken")
        openInfo(owner)
        click("Поделиться приглашением")
        compose.waitForIdle()
        // Sharing goes through a chooser wrapping an ACTION_SEND. The sent text must end with the
        // group's current invite token.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated but still returns the wrapped
        // intent.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("token=$token"))
    }

    @Test
    fun ownerMakesANewGroupLink() {
        val id = sharedGroup()
        val token = Groups.detail(id, owner).getJSONObject("chat").getString("inviteToken")
        openInfo(owner)
        click("Создать новую ссылку")
        // Only a change of inviteToken is checked, not any particular new value.
        waitForServer { Groups.detail(id, owner).getJSONObject("chat").getString("inviteToken") != token }
    }

    // ---------------------------------------------------------------- permission rules

    @Test
    fun memberSeesNoManagement() {
        sharedGroup()
        openInfo(peer)
        compose.waitForText("Покинуть группу")
        // None of these entries may appear for a plain member.
        assertTrue(compose.onAllNodesWithText("Управление").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Настройки группы").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Удалить чат").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Скопировать ссылку").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun moderatorCanMuteButNotChangeRolesOrRemoveAnAdmin() {
        val id = sharedGroup()
        // A third account, raised to admin below, is the target the moderator must fail to remove.
        val admin = Accounts.level1().also { Groups.join(id, it) }
        Accounts.call("PUT", "group-chats/$id/members/${peer.id}/role", JSONObject().put("role", "moderator"), owner.token)
        Accounts.call("PUT", "group-chats/$id/members/${admin.id}/role", JSONObject().put("role", "admin"), owner.token)
        openInfo(peer)
        click(admin.displayId)
        compose.waitForText("Запретить писать…")
        // A moderator is offered muting but not promotion.
        assertTrue(compose.onAllNodesWithText("Сделать администратором").fetchSemanticsNodes().isEmpty())
        clickInDialog("Удалить из группы")
        // The server refuses the removal and the app reports it in a toast. The admin's role and
        // membership are then checked as unchanged.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.contains("Недостаточно прав") == true }
        assertEquals("admin", Groups.roleOf(id, owner, admin))
        assertFalse(memberOf(id, admin) == null)
    }
}
