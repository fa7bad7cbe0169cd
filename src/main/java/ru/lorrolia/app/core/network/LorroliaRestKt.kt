/*
 * Helpers for reading org.json values: str treats a missing, JSON null or blank field as null, and
 * objects accepts a null array and skips entries that are not objects.
 */
@file:JvmName("LorroliaRestKt")

package ru.lorrolia.app.core.network

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.str(key: String): String? =
    optString(key).takeIf { has(key) && !isNull(key) && it.isNotBlank() }

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            optJSONObject(i)?.let(::add)
        }
    }
}

/** URL-encodes the string as UTF-8, using `%20` for spaces. */
fun String.urlPart(): String =
    URLEncoder.encode(this, "UTF-8").replace("+", "%20")
