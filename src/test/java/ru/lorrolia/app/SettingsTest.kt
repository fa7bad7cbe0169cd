package ru.lorrolia.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import ru.lorrolia.app.feature.chat.ChatBackgrounds

/** Settings: the screen and its links, profile editing, chat background, security (issue 17). */
@RunWith(StandInRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun me(account: Accounts.Account) = Accounts.call("GET", "me", token = account.token).getJSONObject("user")

    /** Signs [account] in and opens Settings from the chat list's menu. */
    private fun openSettings(account: Accounts.Account): ActivityScenario<MainActivity> {
        signIn(account)
        val scenario = launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Сохранить ник")
        return scenario
    }

    private fun row(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun levelTwoPicksAChatBackgroundSavedToTheAccount() {
        val account = Accounts.level2()
        openSettings(account)
        row("settings_chat_background")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Лунная ночь"))
        compose.onNodeWithText("Лунная ночь").performClick()
        compose.waitUntil(10_000) { me(account).optString("chatBackgroundId") == "landscape_moon" }
        assertEquals("landscape_moon", ChatBackgrounds.current)
    }

    @Test
    fun levelOneCannotPickAPremiumChatBackground() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_chat_background")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Лунная ночь"))
        compose.onNodeWithText("Лунная ночь").performClick()
        compose.waitForIdle()
        assertEquals("Этот фон доступен с Premium или на уровне 2", ShadowToast.getTextOfLatestToast())
        assertFalse(me(account).has("chatBackgroundId"))
    }

    @Test
    fun endsAnotherSession() {
        val account = Accounts.level1()
        fun login() = Accounts.call("POST", "auth/login", JSONObject().put("login", account.id).put("password", account.password)).getString("token")
        val first = login()
        val second = login()
        openSettings(account)
        row("settings_sessions")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Завершить").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Завершить")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Завершить").fetchSemanticsNodes().size == 1 }
        assertEquals(1, listOf(first, second).count { Accounts.status("GET", "me", it) == 401 })
        assertEquals(200, Accounts.status("GET", "me", account.token))
    }

    @Test
    fun deletesTheAccount() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_delete_account")
        compose.onNodeWithTag("settings_delete_confirm").performTextInput("УДАЛИТЬ")
        compose.onNodeWithTag("settings_delete_forever").performClick()
        compose.waitForText("Создать аккаунт")
        assertNull(app.sessionStore.peekToken())
        assertEquals(401, Accounts.status("GET", "me", account.token))
    }

    @Test
    fun logOutFromSettingsEndsTheSession() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_logout")
        compose.waitForText("Создать аккаунт")
        assertNull(app.sessionStore.peekToken())
        assertEquals(401, Accounts.status("GET", "me", account.token))
    }
}
