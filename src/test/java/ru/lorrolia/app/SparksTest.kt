/*
 * Checks sparks gifts both through the UI and through the API. It covers the daily reward given at
 * sign-in, hiding and showing that gift on one's own profile, and an unpaid purchase started from
 * another user's profile. openOwnProfile is the shared path from the chat list to one's own
 * profile. giftsOf reads a user's gift list from the server with a chosen token, so a second
 * account's token shows what others see. The "Подарки · N" counts on screen are checked against
 * that list.
 */
package ru.lorrolia.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Sparks: the daily reward at sign-in, the gifts shelf of a profile, the shop opened from a profile. */
@RunWith(StandInRunner::class)
class SparksTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Returns the "gifts" array as seen by the holder of [token]; a second account's token shows
     * only what is visible to others.
     */
    private fun giftsOf(userId: String, token: String) =
        Accounts.call("GET", "sparks/users/$userId/gifts", token = token).getJSONArray("gifts")

    /** Chat list → menu → Settings → «Ваш профиль». */
    private fun openOwnProfile() {
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Ваш профиль")
        // The own profile is reached through the row tagged settings_privacy.
        compose.onNodeWithTag("settings_privacy").performScrollTo().performClick()
    }

    @Test
    fun signInClaimsTheDaysRewardOnce() {
        val me = Accounts.level1()
        signIn(me)
        // use closes the first scenario before the app is launched a second time.
        launchApp().use {
            openOwnProfile()
            // After the first sign-in the shelf holds one gift, the day's "Роза".
            compose.waitForText("Подарки · 1")
            compose.onNodeWithText("Роза").assertExists()
        }
        // Signing in again the same day claims nothing more.
        launchApp()
        openOwnProfile()
        compose.waitForText("Подарки · 1")
        // The server also lists just one gift after the second launch.
        assertEquals(1, giftsOf(me.id, me.token).length())
    }

    @Test
    fun ownerHidesAndShowsAGiftOnTheShelf() {
        val me = Accounts.level1()
        val other = Accounts.level1()
        signIn(me)
        launchApp()
        openOwnProfile()
        compose.waitForText("Подарки · 1")

        compose.onNodeWithText("Роза").performScrollTo().performClick()
        compose.onNodeWithText("Скрыть из профиля").performClick()
        compose.waitForText("Подарки · 0")
        // Once hidden, the gift is no longer in the list seen with another account's token.
        assertEquals(0, giftsOf(me.id, other.token).length())

        compose.onNodeWithText("Роза").performScrollTo().performClick()
        compose.onNodeWithText("Показать в профиле").performClick()
        compose.waitForText("Подарки · 1")
        assertEquals(1, giftsOf(me.id, other.token).length())
    }

    @Test
    fun giftFromAProfileOpensTheShopAndAnswersUnpaid() {
        val peer = Accounts.level1()
        signIn(Accounts.level1())
        // The app starts from a DM link to the peer, so the peer's id is on screen.
        launchApp(Uri.parse("https://invite.example/dm/${peer.id}"))
        compose.waitForText(peer.id)
        compose.onNodeWithText(peer.id).performClick()
        compose.waitForText("Подарить")
        // substring = true matches the profile's gift button even when its text holds more than
        // this word.
        compose.onNodeWithText("Подарить", substring = true).performScrollTo().performClick()

        compose.waitForText("Подарок для")
        compose.waitForText("Роза")
        compose.onNodeWithText("Роза").performClick()
        // Inside the shop, "Подарить" is the purchase button for the chosen gift.
        compose.onNodeWithText("Подарить").performClick()
        compose.waitForIdle()
        assertEquals("Покупка не оплачена", ShadowToast.getTextOfLatestToast())
        // The refused purchase gives the peer no gift.
        assertEquals(0, giftsOf(peer.id, peer.token).length())
    }
}
