/*
 * Drives the app through sign-in and history transfer, and checks each step against the server's
 * REST endpoints. The transfer test plays the old device itself. It reads the pending session the
 * app created and approves it. It then posts an export of the old identity, boxed to the session's
 * temporary public key. Finally it lets the app receive the export and checks that a message
 * written to the old device shows in plain text and that the session ends as consumed.
 */
package ru.lorrolia.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.util.Base64
import org.json.JSONArray
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** End-to-end encryption: the device identity after sign-in, history transfer between devices. */
@RunWith(StandInRunner::class)
class E2eeTest {
    @get:Rule
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Every Peer a test opens goes here, so closeSockets closes it after the test even when an
     * assertion failed midway.
     */
    private val peers = mutableListOf<Peer>()

    @After
    fun closeSockets() = peers.forEach { it.close() }

    @Test
    fun signInRegistersTheDevice() {
        val me = Accounts.level1()
        signIn(me)
        launchApp()
        // Polls the server until exactly one device is registered for the account. waitForIdle
        // inside the condition lets the app's pending work run between polls.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            Accounts.call("GET", "users/${me.id}/e2ee/devices", token = me.token).getJSONArray("devices").length() == 1
        }
    }

    @Test
    fun historyTransferImportsTheOldKeySoOldMessagesDecrypt() {
        val me = Accounts.level1()
        val old = Peer(me, "old-phone")
        peers += old
        val peer = Peer().also { peers += it }
        // Sent while the old peer is the account's only other device, so the new app can show this
        // text only after it has imported the old identity.
        peer.sendE2ee(me.id, "написано старому телефону")
        signIn(me)
        launchApp(Uri.parse("https://invite.example/dm/${peer.account.id}"))
        compose.waitForText("Часть старой переписки зашифрована на другом устройстве.")
        compose.onNodeWithTag("dm_history_transfer_open").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("history_transfer_create").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("history_transfer_create").performClick()
        // The app's create click must have reached the server before the session can be read
        // below, hence the wait for exactly one session.
        compose.waitUntil(15_000) { compose.waitForIdle(); Accounts.call("GET", "me/e2ee/history-transfer/sessions", token = me.token).getJSONArray("sessions").length() == 1 }

        // The old device approves and uploads its identity, boxed to the new device's temporary key.
        val session = Accounts.call("GET", "me/e2ee/history-transfer/sessions", token = me.token).getJSONArray("sessions").getJSONObject(0)
        val sessionPath = "me/e2ee/history-transfer/sessions/" + session.getString("sessionId")
        Accounts.call("POST", "$sessionPath/approve", JSONObject(), me.token)
        // The export carries version 1, the account id as binding, and the old device's id with
        // its public and secret keys. The payload posted below is also tagged exportVersion 1.
        val export = JSONObject().put("v", 1).put("accountBinding", me.id).put(
            "identities",
            JSONArray().put(JSONObject().put("deviceId", old.deviceId).put("publicKey", old.publicKeyB64).put("secretKey", old.secretKeyB64)),
        )
        val boxed = old.box(export.toString().toByteArray(), Base64.getDecoder().decode(session.getString("androidTempPublicKey")))
        Accounts.call("POST", "$sessionPath/payload", boxed.put("exportVersion", 1), me.token)

        compose.waitUntil(15_000) { compose.onAllNodesWithTag("history_transfer_receive").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("history_transfer_receive").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("history_transfer_done").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("history_transfer_done").performClick()
        compose.waitForText("написано старому телефону")
        // Once the app has imported the payload, the session's status must read consumed.
        assertEquals("consumed", Accounts.call("GET", sessionPath, token = me.token).getString("status"))
    }
}
