/*
 * Walks the sign-in flows end to end against the backend under Robolectric. It covers the welcome
 * screen, level-1 login by id and password, level-2 login by e-mail, password and e-mail code,
 * registration at both levels, password recovery, and refusals of wrong input. Stages are
 * recognised by test tags: waitForTag polls for up to fifteen seconds, and type and click scroll
 * to a node before acting. E-mail codes come from codeAfter, which clears the per-address property
 * before the action and then polls StandIn.codeFor, so it returns only a code sent after that
 * action. Success is checked by assertSignedInAs once the chat list is shown.
 */
package ru.lorrolia.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in: welcome, log in with a step-up code, register level 1 and level 2, recover a password. */
@RunWith(StandInRunner::class)
class SignInTest {
    /**
     * The default dispatcher is used, so effects run without driving the main Looper by hand.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Counts the matching nodes instead of asserting on one, so the wait also ends when several
     * nodes share the tag.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // The new-password stage and its first field carry the same tag, so the field is the one that takes text.
    private fun type(tag: String, text: String) =
        compose.onNode(hasTestTag(tag) and hasSetTextAction()).performScrollTo().performTextInput(text)

    /**
     * onNodeWithTag needs exactly one match, so click suits only unique tags.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** The code the stand-in sends to [email] after [action], not an older one. */
    private fun codeAfter(email: String, action: () -> Unit): String {
        System.clearProperty("lorrolia.code.$email")
        action()
        // codeFor polls 100 times at 50 ms, about five seconds, and then throws "no code for" the
        // address.
        return StandIn.codeFor(email)
    }

    private fun openWelcome() {
        launchApp()
        waitForTag("auth_welcome")
    }

    /**
     * level2 switches the login form to the e-mail variant before any input.
     */
    private fun openLogin(level2: Boolean = false) {
        openWelcome()
        click("auth_welcome_login")
        waitForTag("auth_login")
        if (level2) {
            click("auth_level_selector")
            click("auth_level2")
        }
    }

    private fun openRegistration(level2: Boolean = false) {
        openWelcome()
        click("auth_welcome_register")
        waitForTag("auth_register")
        if (level2) {
            click("registration_level_selector")
            click("registration_level2")
        }
    }

    private fun assertSignedInAs(id: String) {
        compose.waitForText("Каналы")
        // The cached user's internal id must equal the expected account id.
        assertEquals(id, runBlocking { app.sessionStore.readCachedUser() }?.userInternalId)
    }

    @Test
    fun welcomeLeadsToLoginAndRegistration() {
        openWelcome()
        click("auth_welcome_register")
        waitForTag("auth_register")
        compose.onNodeWithText("Назад").performClick()
        waitForTag("auth_welcome")
        click("auth_welcome_login")
        waitForTag("auth_login")
    }

    @Test
    fun level1LogInWithIdAndPassword() {
        val me = Accounts.level1()
        openLogin()
        type("auth_identifier", me.displayId)
        type("auth_password", me.password)
        click("auth_continue")
        assertSignedInAs(me.id)
    }

    @Test
    fun level2LogInAsksForEmailCode() {
        val me = Accounts.level2()
        openLogin(level2 = true)
        type("auth_identifier", me.email!!)
        type("auth_password", me.password)
        // The code is taken from the send triggered by continue, so an earlier code for this
        // address cannot be used.
        val code = codeAfter(me.email) { click("auth_continue") }
        waitForTag("auth_otp")
        type("auth_otp_code", code)
        click("auth_otp_submit")
        assertSignedInAs(me.id)
    }

    @Test
    fun registerLevel1ShowsIssuedIdAndSignsIn() {
        openRegistration()
        type("registration_password", "Fresh-pass-1")
        click("registration_continue")
        waitForTag("registration_success")
        // The issued id is read from the Text semantics property, a list of texts joined into one
        // string.
        val shownId = compose.onNodeWithTag("registration_success_id").fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("")
        click("registration_success_continue")
        assertSignedInAs(shownId)
        // The token the app saved after registration is accepted by the server.
        assertEquals(200, Accounts.status("GET", "me", app.sessionStore.peekToken()))
    }

    @Test
    fun registerLevel2ByEmailCode() {
        // nanoTime makes a fresh address, so registration does not hit the taken-e-mail refusal.
        val email = "new${System.nanoTime()}@mail.example"
        openRegistration(level2 = true)
        type("registration_email", email)
        type("registration_password", "Fresh-pass-2")
        val code = codeAfter(email) { click("registration_continue") }
        waitForTag("registration_otp")
        type("registration_otp_code", code)
        click("registration_otp_submit")
        waitForTag("registration_success")
        click("registration_success_continue")
        compose.waitForText("Каналы")
        // The new account's e-mail on the server must be the one typed in.
        assertEquals(email, Accounts.call("GET", "me", token = app.sessionStore.peekToken()).getJSONObject("user").getString("email"))
    }

    @Test
    fun recoverPasswordByEmailCodeThenLogInWithTheNewOne() {
        val me = Accounts.level2()
        openLogin(level2 = true)
        click("auth_forgot_password")
        waitForTag("password_recovery")
        type("password_recovery_identifier", me.email!!)
        // The first code is read only to clear the wait; the resend below makes it stale.
        codeAfter(me.email) { click("password_recovery_continue") }
        waitForTag("password_recovery_otp")
        // Resend starts a new challenge: only the code sent with it is good now.
        val code = codeAfter(me.email) { compose.onNodeWithText("Отправить код ещё раз").performScrollTo().performClick() }
        type("password_recovery_otp_code", code)
        click("password_recovery_otp_submit")
        waitForTag("password_recovery_new_password")
        type("password_recovery_new_password", "Brand-new-pass")
        type("password_recovery_confirm_password", "Brand-new-pass")
        click("password_recovery_save")
        waitForTag("password_recovery_success")
        click("password_recovery_back_to_login")
        waitForTag("auth_login")
        click("auth_level_selector")
        click("auth_level2")
        type("auth_identifier", me.email)
        type("auth_password", "Brand-new-pass")
        // Ticking remember-me must not block the level-2 login with the recovered password.
        click("auth_remember_me")
        click("auth_continue")
        assertSignedInAs(me.id)
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStaysSignedOut() {
        val me = Accounts.level1()
        openLogin()
        type("auth_identifier", me.displayId)
        type("auth_password", "not-the-password")
        click("auth_continue")
        compose.waitForText("Неверный логин или пароль")
        compose.onNodeWithTag("auth_login").assertExists()
        assertNull(app.sessionStore.peekToken())
    }

    @Test
    fun wrongLoginCodeIsRefusedOnTheCodeStep() {
        val me = Accounts.level2()
        openLogin(level2 = true)
        type("auth_identifier", me.email!!)
        type("auth_password", me.password)
        val code = codeAfter(me.email) { click("auth_continue") }
        waitForTag("auth_otp")
        // Each digit is shifted by one, with 9 wrapping to 0, so "1290" becomes "2301". The result
        // differs at every position and can never be the real code.
        type("auth_otp_code", code.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        click("auth_otp_submit")
        compose.waitForText("Неверный код")
        compose.onNodeWithTag("auth_otp").assertExists()
        assertNull(app.sessionStore.peekToken())
    }

    @Test
    fun takenEmailIsRefusedOnRegistration() {
        val taken = Accounts.level2()
        openRegistration(level2 = true)
        type("registration_email", taken.email!!)
        type("registration_password", "Fresh-pass-2")
        click("registration_continue")
        compose.waitForText("Этот e-mail уже зарегистрирован")
        compose.onNodeWithTag("auth_register").assertExists()
    }

    @Test
    fun missingOrShortInputKeepsSubmitDisabled() {
        openLogin()
        // An identifier without a password keeps continue disabled.
        type("auth_identifier", "lr123456789")
        compose.onNodeWithTag("auth_continue").assertIsNotEnabled()
        click("auth_mode_register")
        waitForTag("auth_register")
        // Seven characters keep continue disabled; since type appends, adding "8" makes eight,
        // which enables it.
        type("registration_password", "1234567")
        compose.onNodeWithTag("registration_continue").assertIsNotEnabled()
        type("registration_password", "8")
        compose.onNodeWithTag("registration_continue").assertIsEnabled()
    }
}
