/*
 * App-start tests run against the server at StandIn.url. Each test sets the session first, either
 * none, a valid one or a rejected one, then launches MainActivity and waits for the screen the
 * start routes to. Tests that expect the session to be dropped also read the token store directly
 * afterwards. A deep-link test launches with a URI to check that it opens a DM.
 */
package ru.lorrolia.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithTag
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start and the app shell: session check and routing, log out, deep links. */
@RunWith(StandInRunner::class)
class AppShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionWelcomeShows() {
        launchApp()
        compose.waitForText("Создать аккаунт")
        compose.onNodeWithText("Войти").assertExists()
    }

    @Test
    fun acceptedTokenOpensChatList() {
        signIn(Accounts.level1())
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").assertExists()
    }

    @Test
    fun rejectedTokenClearsSession() {
        // A real account with its token replaced. The server rejects the token, and the test
        // expects the app to wipe the stored token.
        signIn(Accounts.level1().copy(token = "not-a-session"))
        launchApp()
        compose.waitForText("Создать аккаунт")
        assertNull(app.sessionStore.peekToken())
    }

    @Test
    fun restrictedAccountShowsServerMessageAndClearsSession() {
        val me = Accounts.level1()
        // Three separate accounts report the same user. The test expects this to restrict the
        // account before it signs in.
        repeat(3) {
            val reporter = Accounts.level1()
            Accounts.call("POST", "reports/user", JSONObject().put("targetUserId", me.id).put("reasonCode", "spam"), reporter.token)
        }
        signIn(me)
        launchApp()
        compose.waitForText("Аккаунт ограничен по жалобам пользователей")
        assertNull(app.sessionStore.peekToken())
    }

    @Test
    fun logOutWipesSession() {
        val me = Accounts.level1()
        signIn(me)
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Выйти").performClick()
        compose.onNodeWithText("Да").performClick()
        compose.waitForText("Создать аккаунт")
        assertNull(app.sessionStore.peekToken())
        // After logout the old token gets 401 from GET me. So logout also ends the session on the
        // server, not only on the device.
        assertEquals(401, Accounts.status("GET", "me", me.token))
    }

    @Test
    fun directMessageLinkOpensTheChat() {
        val peer = Accounts.level1()
        signIn(Accounts.level1())
        // The link's last path segment is the peer's internal id. The test waits for that id to
        // show up in the opened chat.
        launchApp(Uri.parse("https://invite.example/dm/${peer.id}"))
        compose.waitForText(peer.id)
        compose.onNodeWithTag("dm_composer_input").assertExists()
    }
}
