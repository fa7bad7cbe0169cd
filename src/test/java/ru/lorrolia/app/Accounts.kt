/*
 * Test helpers that create real accounts through the HTTP API at StandIn.url, place a session in
 * the app's store, start MainActivity and drive its UI. Accounts.call is the single checked HTTP
 * path. level1 and level2 build on it and return an Account that holds the bearer token. A test
 * signs in with that Account before launchApp, so the app finds the session at start. The Compose
 * helpers poll the semantics tree within time limits, and holdMic also moves the main looper's
 * clock.
 */
package ru.lorrolia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import ru.lorrolia.app.data.auth.AuthUser

/** Accounts made on the stand-in straight over HTTP, for the other party of a test or a signed-in start. */
object Accounts {
    /**
     * `id` is the server's userInternalId and `token` is the bearer token. Only level2 accounts
     * have an email.
     */
    data class Account(val id: String, val displayId: String, val token: String, val password: String, val email: String? = null)

    /**
     * One client is shared by every call and status request.
     */
    private val http = OkHttpClient()

    /**
     * The path is joined to StandIn.url with "/", so it is given without a leading slash. A null
     * body sends no body. A token adds a Bearer header. Any non-2xx response throws, and the
     * message has the form "METHOD path: code body". Tests match ": 403 " against that message. An
     * empty response body becomes an empty JSONObject.
     */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val request = Request.Builder().url(StandIn.url + "/" + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Unlike call, this never throws on an error code and sends no body. It exists so tests can
     * assert on 401 or 404.
     */
    fun status(method: String, path: String, token: String? = null): Int {
        val request = Request.Builder().url(StandIn.url + "/" + path).method(method, null)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return http.newCall(request).execute().use { it.code }
    }

    /**
     * A level-1 account is registered with only a password.
     */
    fun level1(password: String = "Secret-pass-1"): Account {
        val json = call("POST", "auth/register-level1", JSONObject().put("password", password))
        val user = json.getJSONObject("user")
        return Account(user.getString("userInternalId"), user.getString("displayId"), json.getString("token"), password)
    }

    /** [from] sends [to] a plain (non-E2EE) DM over the stand-in's socket. */
    fun sendDm(from: Account, to: Account, text: String) {
        // The socket authenticates with the sender's token in the handshake auth map.
        val socket = IO.socket(StandIn.url, IO.Options.builder().setAuth(mapOf("token" to from.token)).build())
        try {
            val connected = CompletableFuture<Unit>()
            socket.on(Socket.EVENT_CONNECT) { connected.complete(Unit) }
            socket.connect()
            // The test waits up to 10 s for the connection before emitting. On timeout, get throws
            // and the finally block still closes the socket.
            connected.get(10, TimeUnit.SECONDS)
            val ack = CompletableFuture<JSONObject>()
            socket.emit(
                "chat:send", arrayOf<Any>(JSONObject().put("receiverId", to.id).put("text", text)),
                Ack { args -> ack.complete(args.firstOrNull() as? JSONObject ?: JSONObject()) },
            )
            // A missing or non-object ack becomes an empty JSONObject. Its "ok" then reads false
            // and the check fails.
            check(ack.get(10, TimeUnit.SECONDS).optBoolean("ok"))
        } finally {
            socket.close()
        }
    }

    /** A level-2 (e-mail) account, registered with the e-mail code the stand-in prints. */
    fun level2(password: String = "Secret-pass-2"): Account {
        // nanoTime makes each address unique, so repeated calls in one run do not collide.
        val email = "u${System.nanoTime()}@mail.example"
        call("POST", "auth/register-level2", JSONObject().put("email", email).put("password", password))
        val json = call("POST", "auth/register-level2/verify", JSONObject().put("email", email).put("code", StandIn.codeFor(email)))
        val user = json.getJSONObject("user")
        return Account(user.getString("userInternalId"), user.getString("displayId"), json.getString("token"), password, email)
    }
}

/**
 * The application object from the test context, cast to the app's class.
 */
val app: LorroliaApplication get() = ApplicationProvider.getApplicationContext()

/** Stores [account]'s session in the app's own session store, as a sign-in would. */
fun signIn(account: Accounts.Account) = runBlocking {
    // runBlocking waits until the session is saved, so the session is in place before a following
    // launchApp.
    app.sessionStore.saveSession(account.token, AuthUser(account.id, "1", false, account.displayId, null))
}

/**
 * A null link leaves the intent without data, which gives a plain start.
 */
fun launchApp(link: Uri? = null): ActivityScenario<MainActivity> =
    ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link))

/** Answers the file picker the app has just opened with [file]. */
fun ActivityScenario<MainActivity>.answerPicker(file: File) = onActivity { activity ->
    val shadow = shadowOf(activity)
    // Only works after the app has started a for-result activity. That request gets RESULT_OK with
    // the file's URI as data.
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/**
 * Holds the composer's mic [micTag] once it shows, until [recording] shows, for two seconds of the host's clock (the
 * microphone stand-in records them), and lets go.
 */
fun ComposeTestRule.holdMic(micTag: String, recording: SemanticsMatcher) {
    // Permission is granted first, so pressing the mic leads to recording.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    waitUntil(15_000) { onAllNodesWithTag(micTag).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(micTag).performTouchInput { down(center) }
    waitUntil(5_000) { onAllNodes(recording).fetchSemanticsNodes().isNotEmpty() }
    // While the finger is still down, the main looper's clock is moved two seconds ahead. This is
    // the length of the recording.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    onNodeWithTag(micTag).performTouchInput { up() }
}

/**
 * Matches substrings, so a longer text that contains `text` also satisfies the wait. The default
 * limit is 15 s.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
