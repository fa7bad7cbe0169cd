package ru.lorrolia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** People and profiles: friends, requests, search by ID, and a user's profile actions (issue 14). */
@RunWith(StandInRunner::class)
class PeopleTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    // Effects resume on the test's main thread (as on a device), not on the IO thread that answered: the toasts need its Looper.
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun openPeopleSearch() {
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Создать или добавить").performClick()
        compose.onNodeWithText("Добавить друга").performClick()
        compose.waitForText("ID пользователя")
    }

    private fun search(id: String) {
        compose.onNodeWithText("ID пользователя").performTextInput(id)
        compose.onAllNodesWithText("Найти").onLast().performClick()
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
}
