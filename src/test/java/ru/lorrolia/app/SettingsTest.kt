/*
 * Drives the Settings screen through Compose UI tests under Robolectric and checks each outcome
 * twice: on screen (toasts, texts) and against the backend through Accounts calls. Each test makes
 * its own account and opens Settings with openSettings, then acts through small tag-based helpers.
 * Row clicks go through the semantics OnClick action rather than touch input. The compose rule
 * runs on a StandardTestDispatcher, so waiting is done by polling: waitForToast idles the main
 * Looper inside waitUntil, and codeAfter clears the per-address code property before an action so
 * that only a code set after it is read. logOutAndLogIn chains these helpers to prove that a
 * changed password works on the login screen.
 */
package ru.lorrolia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.lorrolia.app.feature.chat.ChatBackgrounds

/** Settings: the screen and its links, profile editing, chat background, security. */
@RunWith(StandInRunner::class)
// A tall screen shows the premium chat backgrounds without scrolling: under the StandardTestDispatcher rule the
// scroll actions make no progress.
@Config(qualifiers = "h1400dp")
class SettingsTest {
    /**
     * createEmptyComposeRule starts no activity, so each test must launch one before any node
     * query.
     */
    @get:Rule
    // Effects resume on the test's main thread (as on a device): the settings' toasts need its Looper.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Reads the account's user object from the backend, so assertions check what was stored
     * server-side rather than what the screen shows; a reply without "user" makes getJSONObject
     * throw.
     */
    private fun me(account: Accounts.Account) = Accounts.call("GET", "me", token = account.token).getJSONObject("user")

    /** Signs [account] in and opens Settings from the chat list's menu. */
    private fun openSettings(account: Accounts.Account): ActivityScenario<MainActivity> {
        signIn(account)
        val scenario = launchApp()
        // The chat list must be up before the menu is tapped; "Каналы" is the sign that it is.
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Настройки").performClick()
        // The nickname button's text is the sign that Settings has composed.
        compose.waitForText("Сохранить ник")
        // The scenario is handed back so a test can reach the activity, as the photo test does to
        // answer the picker.
        return scenario
    }

    // A click through the semantics action, as for a row below the fold.
    private fun row(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Polls for up to ten seconds until the latest toast reads [text]. A timeout is swallowed so
     * that the final assertEquals reports the expected and actual toast texts instead of a bare
     * timeout.
     */
    private fun waitForToast(text: String) {
        // The main looper is idled too: a toast posted through Dispatchers.Main waits in it.
        runCatching {
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                ShadowToast.getTextOfLatestToast() == text
            }
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /** The e-mail code the stand-in sends to [email] after [action], not an older one. */
    private fun codeAfter(email: String, action: () -> Unit): String {
        // The property is keyed by address; clearing it first means a code left over from an
        // earlier send cannot satisfy the wait below.
        System.clearProperty("lorrolia.code.$email")
        action()
        // Polls through compose.waitUntil with a ten-second limit, and throws a timeout if no code
        // arrives.
        compose.waitUntil(10_000) { System.getProperty("lorrolia.code.$email") != null }
        return System.getProperty("lorrolia.code.$email")
    }

    /**
     * performTextInput adds to whatever the field already holds; it does not replace it.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    /** From Settings: log out, then log in on the login screen with [login] and [password]. */
    private fun logOutAndLogIn(account: Accounts.Account, login: String, password: String, level2: Boolean) {
        row("settings_logout")
        compose.waitForText("Создать аккаунт")
        row("auth_welcome_login")
        // The login form is recognised by its tag, and the wait ends once at least one node
        // carries it.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("auth_login").fetchSemanticsNodes().isNotEmpty() }
        // Level 2 switches the form to the e-mail login, which needs a code step after the
        // password.
        if (level2) {
            row("auth_level_selector")
            row("auth_level2")
        }
        // Filtering by hasSetTextAction picks the node that takes text from among the nodes that
        // carry the tag.
        compose.onNode(hasTestTag("auth_identifier") and hasSetTextAction()).performTextInput(login)
        compose.onNode(hasTestTag("auth_password") and hasSetTextAction()).performTextInput(password)
        if (level2) {
            // The !! throws for an account with no e-mail, so level2 = true needs an account that
            // has one.
            val code = codeAfter(account.email!!) { row("auth_continue") }
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("auth_otp").fetchSemanticsNodes().isNotEmpty() }
            type("auth_otp_code", code)
            row("auth_otp_submit")
        } else {
            // Level 1 signs in straight from the password; there is no code step.
            row("auth_continue")
        }
        compose.waitForText("Каналы")
        // Matching the cached user's internal id to account.id proves that the login reached this
        // same account and not some other one.
        assertEquals(account.id, runBlocking { app.sessionStore.readCachedUser() }?.userInternalId)
    }

    @Test
    fun changesTheNicknameAndAbout() {
        val account = Accounts.level1()
        openSettings(account)
        type("settings_nickname", "Ночной кот")
        row("settings_save_nickname")
        waitForToast("Ник сохранён")
        compose.waitForText("Ночной кот")
        // The saved nickname is checked on the server too, not only on screen.
        assertEquals("Ночной кот", me(account).optString("nickname"))

        row("settings_edit_profile")
        compose.onNodeWithTag("settings_about").performTextInput("Люблю джаз")
        compose.onNodeWithTag("settings_about_save").performClick()
        waitForToast("Профиль сохранён")
        // The about text is stored in the profileBio field.
        assertEquals("Люблю джаз", me(account).optString("profileBio"))
    }

    @Test
    fun picksACoverAndAnAvatarFrame() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_look")
        compose.onNodeWithText("Волна").performClick()
        waitForToast("Обложка изменена")
        // The cover labelled "Волна" is expected to be stored as "img_mist".
        assertEquals("img_mist", me(account).optString("profileCoverStyle"))

        compose.onNodeWithText("Золотая").performClick()
        waitForToast("Рамка изменена")
        // The frame labelled "Золотая" is expected to be stored as "gold_glow".
        assertEquals("gold_glow", me(account).optString("profileAvatarFrame"))
    }

    @Test
    fun changesAndRemovesTheProfilePhoto() {
        val account = Accounts.level1()
        val scenario = openSettings(account)
        // A 1x1 PNG, as a picked gallery image would be.
        val png = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )
        // nanoTime makes the URI unique, so this registration does not meet one from an earlier
        // test.
        val uri = Uri.parse("content://media.example/images/${System.nanoTime()}")
        // The app's contentResolver now returns the PNG bytes when it opens this URI.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        row("settings_change_photo")
        // The picker is answered by hand. The activity's next intent started for a result must be
        // ACTION_GET_CONTENT, and receiveResult delivers RESULT_OK with the URI as its data, as a
        // gallery would.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForToast("Фото профиля обновлено")
        val key = me(account).optString("profileAvatarKey")
        assertTrue(key.isNotEmpty())
        // A non-empty avatar key alone is not enough: the media it names must also be fetchable
        // with the account's token.
        assertEquals(200, Accounts.status("GET", "media/$key", account.token))

        // The remove row is awaited before the click, because it may not exist until the new photo
        // is reflected on screen.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("settings_remove_photo").fetchSemanticsNodes().isNotEmpty() }
        row("settings_remove_photo")
        waitForToast("Фото профиля удалено")
        assertFalse(me(account).has("profileAvatarKey"))
    }

    @Test
    fun premiumAndMeritNameBadgesAreRefusedForANewUnpaidAccount() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_name_badge")
        compose.onNodeWithText("Дракон").performClick()
        waitForToast("Этот значок доступен с Premium")
        // "Синее пламя" has to be scrolled into place first. The query expects exactly one node
        // with a scroll-to-node action.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Синее пламя"))
        compose.onNodeWithText("Синее пламя").performClick()
        waitForToast("Этот значок даётся за серию 100 дней подряд")
        // Neither refusal may store a badge on the account.
        assertFalse(me(account).has("nameBadge"))
    }

    @Test
    fun levelTwoPicksAChatBackgroundInEffectInADm() {
        val account = Accounts.level2()
        val peer = Accounts.level1()
        // A DM from the peer first gives the account a conversation to open later.
        Accounts.sendDm(peer, account, "привет")
        openSettings(account)
        row("settings_chat_background")
        compose.onNodeWithText("Лунная ночь").performClick()
        // The pick is confirmed by polling the server field, not by a toast.
        compose.waitUntil(10_000) { me(account).optString("chatBackgroundId") == "landscape_moon" }

        // Back to the chat list, into the DM, whose message area paints the current background.
        compose.onNodeWithTag("settings_back").performClick()
        compose.onNodeWithTag("settings_back").performClick()
        // The peer's conversation is listed under its displayId.
        compose.waitForText(peer.displayId)
        compose.onNodeWithText(peer.displayId).performClick()
        compose.waitForText("привет")
        compose.onNodeWithTag("dm_chat_message_list").assertExists()
        // ChatBackgrounds.current holds the background id in force, here the level-2 pick.
        assertEquals("landscape_moon", ChatBackgrounds.current)
    }

    @Test
    fun theAccountsChatBackgroundFromAnotherDeviceIsTakenAfterSignIn() {
        val account = Accounts.level2()
        // The background is set through the API before the app starts, as if on another device, so
        // only a sync after sign-in can bring it in.
        Accounts.call("PATCH", "me/profile", JSONObject().put("chatBackgroundId", "landscape_sakura"), account.token)
        signIn(account)
        launchApp()
        compose.waitForText("Каналы")
        // The main looper is idled on every poll, because applying the background may be posted to
        // it.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ChatBackgrounds.current == "landscape_sakura" }
    }

    @Test
    fun levelOneCannotPickAPremiumChatBackground() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_chat_background")
        compose.onNodeWithText("Лунная ночь").performClick()
        // waitForIdle is enough here before reading the toast directly, unlike the polling
        // waitForToast.
        compose.waitForIdle()
        assertEquals("Этот фон доступен с Premium или на уровне 2", ShadowToast.getTextOfLatestToast())
        // After the refusal the account still has no chatBackgroundId at all.
        assertFalse(me(account).has("chatBackgroundId"))
    }

    @Test
    fun levelOneChangesThePasswordAndLogsInWithTheNewOne() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_change_password")
        type("settings_current_password", account.password)
        type("settings_new_password", "Brand-new-pass-1")
        compose.onNodeWithTag("settings_password_save").performClick()
        waitForToast("Пароль изменён")
        // Level 1 logs back in by its displayId and the new password.
        logOutAndLogIn(account, account.displayId, "Brand-new-pass-1", level2 = false)
    }

    @Test
    fun levelTwoConfirmsThePasswordChangeWithTheEmailCodeAndLogsIn() {
        val account = Accounts.level2()
        openSettings(account)
        row("settings_change_password")
        type("settings_current_password", account.password)
        type("settings_new_password", "Brand-new-pass-2")
        // At level 2, the first press of save sends an e-mail code rather than changing the
        // password.
        val code = codeAfter(account.email!!) { compose.onNodeWithTag("settings_password_save").performClick() }
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("settings_password_code").fetchSemanticsNodes().isNotEmpty() }
        type("settings_password_code", code)
        // The same save button, pressed again, submits the code and finishes the change.
        compose.onNodeWithTag("settings_password_save").performClick()
        waitForToast("Пароль изменён")
        // Level 2 logs back in by e-mail and must pass the code step again.
        logOutAndLogIn(account, account.email, "Brand-new-pass-2", level2 = true)
    }

    @Test
    fun endsAnotherSession() {
        val account = Accounts.level1()
        // Each call opens a separate session through the API and returns its own token.
        fun login() = Accounts.call("POST", "auth/login", JSONObject().put("login", account.id).put("password", account.password)).getString("token")
        val first = login()
        val second = login()
        openSettings(account)
        row("settings_sessions")
        // Three sessions exist (first, second and the app's own), yet two end buttons are awaited,
        // so the current session is listed without one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Завершить").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Завершить")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Завершить").fetchSemanticsNodes().size == 1 }
        // Exactly one of the two extra tokens is now refused with 401; which one depends on the
        // list order.
        assertEquals(1, listOf(first, second).count { Accounts.status("GET", "me", it) == 401 })
        // The account's own token still answers 200, so only the chosen session ended.
        assertEquals(200, Accounts.status("GET", "me", account.token))
    }

    @Test
    fun deletesTheAccount() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_delete_account")
        compose.onNodeWithTag("settings_delete_confirm").performTextInput("не надо")
        compose.onNodeWithTag("settings_delete_forever").performClick()
        // Any text other than «УДАЛИТЬ» is refused with this toast.
        waitForToast("Введите «УДАЛИТЬ», чтобы подтвердить")
        // The account still exists after the refused attempt.
        assertEquals(200, Accounts.status("GET", "me", account.token))

        // The wrong text is cleared first, because performTextInput appends.
        compose.onNodeWithTag("settings_delete_confirm").performTextClearance()
        compose.onNodeWithTag("settings_delete_confirm").performTextInput("УДАЛИТЬ")
        compose.onNodeWithTag("settings_delete_forever").performClick()
        compose.waitForText("Создать аккаунт")
        // Deletion clears the local token and returns to the welcome screen.
        assertNull(app.sessionStore.peekToken())
        // The server refuses the old token as well.
        assertEquals(401, Accounts.status("GET", "me", account.token))
    }

    @Test
    fun logOutFromSettingsEndsTheSession() {
        val account = Accounts.level1()
        openSettings(account)
        row("settings_logout")
        compose.waitForText("Создать аккаунт")
        assertNull(app.sessionStore.peekToken())
        // Logging out ends the session on the server too, not just on the device.
        assertEquals(401, Accounts.status("GET", "me", account.token))
    }
}
