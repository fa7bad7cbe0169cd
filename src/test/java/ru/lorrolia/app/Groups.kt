/*
 * Sets up group chats, members, messages and uploads straight through the server's HTTP API, so
 * tests can arrange state and check results without using the UI. Chat and message calls go
 * through Accounts.call with the acting account's token and pick one id or list out of the JSON
 * reply. Uploads and media reads build their own OkHttp requests to StandIn.url with a Bearer
 * header. An upload's id can be attached by say and its storage key read back by media, so the
 * usual order is create, join, upload, say, then read.
 */
package ru.lorrolia.app

import android.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.lorrolia.app.core.network.objects

/** Groups and their messages made straight on the stand-in, for the group chat and group admin tests. */
internal object Groups {
    /** A 1x1 PNG. */
    val png: ByteArray = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
        Base64.DEFAULT,
    )

    /**
     * Returns the new chat's id from the reply's chat object; access defaults to "public", and
     * getJSONObject or getString throw if the reply lacks them, which fails the test during setup.
     */
    fun create(owner: Accounts.Account, title: String, access: String = "public"): String =
        Accounts.call("POST", "group-chats", JSONObject().put("title", title).put("accessType", access), owner.token)
            .getJSONObject("chat").getString("id")

    /**
     * The reply is ignored, so this says nothing about the role gained; roleOf can check it.
     */
    fun join(chatId: String, who: Accounts.Account) {
        Accounts.call("POST", "group-chats/$chatId/join", JSONObject(), who.token)
    }

    fun say(chatId: String, who: Accounts.Account, text: String, uploadId: String? = null): String {
        val body = JSONObject().put("text", text)
        // uploadIds is sent only when an upload is given, as a one-element array holding an id
        // from upload or uploadPhoto.
        if (uploadId != null) body.put("uploadIds", org.json.JSONArray().put(uploadId))
        return Accounts.call("POST", "group-chats/$chatId/messages", body, who.token).getJSONObject("message").getString("id")
    }

    fun messages(chatId: String, who: Accounts.Account): List<JSONObject> =
        Accounts.call("GET", "group-chats/$chatId/messages?limit=100", null, who.token).optJSONArray("messages").objects()

    fun detail(chatId: String, who: Accounts.Account): JSONObject = Accounts.call("GET", "group-chats/$chatId", null, who.token)

    fun members(chatId: String, who: Accounts.Account): List<JSONObject> =
        Accounts.call("GET", "group-chats/$chatId/members", null, who.token).optJSONArray("members").objects()

    /**
     * Looks [user] up in the member list as [owner] sees it; null when [user] is not listed, and
     * optString gives "" when a listed member has no role field.
     */
    fun roleOf(chatId: String, owner: Accounts.Account, user: Accounts.Account): String? =
        members(chatId, owner).firstOrNull { it.optString("userId") == user.id }?.optString("role")

    /** Uploads [png] as a photo of [who]; returns the upload id and storage key. */
    fun uploadPhoto(who: Accounts.Account): Pair<String, String> = upload(who, "pic.png", "image/png", "photo", png)

    /** Uploads [bytes] of [who] as a file [name] of [kind]; returns the upload id and storage key. */
    fun upload(who: Accounts.Account, name: String, mime: String, kind: String, bytes: ByteArray): Pair<String, String> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
            .build()
        val request = Request.Builder().url(StandIn.url + "/api/uploads").post(body)
            .header("Authorization", "Bearer ${who.token}").build()
        OkHttpClient().newCall(request).execute().use { response ->
            val json = JSONObject(response.body!!.string())
            return json.getString("uploadId") to json.getString("storageKey")
        }
    }

    /** The bytes the stand-in serves [who] under [storageKey]. */
    fun media(storageKey: String, who: Accounts.Account): ByteArray {
        val request = Request.Builder().url(StandIn.url + "/media/" + storageKey).header("Authorization", "Bearer ${who.token}").build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.bytes() }
    }
}
