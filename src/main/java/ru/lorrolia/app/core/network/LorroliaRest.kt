/*
 * Wraps an OkHttp client for JSON calls against a base URL and returns the status and parsed body
 * instead of throwing. Each verb helper passes its method name into call, which runs the blocking
 * request on the IO dispatcher. Any exception there becomes a networkFailed result with status 0.
 */
package ru.lorrolia.app.core.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LorroliaRest(
    private val client: OkHttpClient,
    private val baseUrl: String,
) {
    companion object {
        private val JSON_TYPE = "application/json".toMediaType()
    }

    suspend fun get(path: String): RestResult = call("GET", path, null)

    suspend fun post(path: String, body: JSONObject = JSONObject()): RestResult =
        call("POST", path, body)

    suspend fun put(path: String, body: JSONObject = JSONObject()): RestResult =
        call("PUT", path, body)

    suspend fun patch(path: String, body: JSONObject = JSONObject()): RestResult =
        call("PATCH", path, body)

    suspend fun delete(path: String, body: JSONObject? = null): RestResult =
        call("DELETE", path, body)

    private suspend fun call(method: String, path: String, body: JSONObject?): RestResult =
        withContext(Dispatchers.IO) {
            try {
                // POST, PUT and PATCH always carry a body, {} when none is given, because OkHttp
                // rejects those methods without one; GET and DELETE without a body send none.
                val requestBody = when {
                    body != null -> body.toString().toRequestBody(JSON_TYPE)
                    method == "GET" || method == "DELETE" -> null
                    else -> "{}".toRequestBody(JSON_TYPE)
                }
                val request = Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
                    .method(method, requestBody)
                    .build()
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    val status = response.code
                    // An empty or non-object body, a JSON array included, gives json = null while
                    // the status is kept.
                    val json = try {
                        JSONObject(text)
                    } catch (_: Throwable) {
                        null
                    }
                    RestResult(status = status, json = json)
                }
            } catch (_: Exception) {
                RestResult(status = 0, json = null, networkFailed = true)
            }
        }
}
