package ru.lorrolia.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.lorrolia.app.core.network.objects

/** Group administration (issue 10): the group info screen and the permission rules it rests on. */
@RunWith(StandInRunner::class)
class GroupAdminTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val owner = Accounts.level1()
    private val peer = Accounts.level1()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        scenario?.close()
    }

    private fun sharedGroup(access: String = "public"): String =
        Groups.create(owner, "Клуб", access).also { if (access == "public") Groups.join(it, peer) }

    /** Opens the group's chat as [me] and its info from the chat header. */
    private fun openInfo(me: Accounts.Account, chatId: String) {
        signIn(me)
        scenario = launchApp(Uri.parse("https://invite.example/gc/$chatId"))
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Клуб").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Клуб").performClick()
        compose.waitForText("Участники")
    }

    private fun click(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun clickInDialog(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun waitForServer(check: () -> Boolean) = compose.waitUntil(15_000, check)

    private fun isMember(chatId: String, user: Accounts.Account) =
        Groups.members(chatId, owner).any { it.optString("userId") == user.id }

    private fun memberOf(chatId: String, user: Accounts.Account): JSONObject? =
        Groups.members(chatId, owner).firstOrNull { it.optString("userId") == user.id }


















    // ---------------------------------------------------------------- permission rules

    @Test
    fun memberSeesNoManagementAndOpensProfilesOnTap() {
        val id = sharedGroup()
        openInfo(peer, id)
        compose.waitForText("Покинуть группу")
        assertTrue(compose.onAllNodesWithText("Управление").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Настройки группы").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Удалить чат").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Скопировать ссылку").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun moderatorCanMuteButNotChangeRolesOrRemoveAnAdmin() {
        val id = sharedGroup()
        val admin = Accounts.level1().also { Groups.join(id, it) }
        Accounts.call("PUT", "group-chats/$id/members/${peer.id}/role", JSONObject().put("role", "moderator"), owner.token)
        Accounts.call("PUT", "group-chats/$id/members/${admin.id}/role", JSONObject().put("role", "admin"), owner.token)
        openInfo(peer, id)
        click(admin.displayId)
        compose.waitForText("Запретить писать…")
        assertTrue(compose.onAllNodesWithText("Сделать администратором").fetchSemanticsNodes().isEmpty())
        click("Удалить из группы")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.contains("Недостаточно прав") == true }
        assertEquals("admin", Groups.roleOf(id, owner, admin))
    }
}
