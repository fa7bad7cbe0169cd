package ru.lorrolia.app.core.network

import org.json.JSONArray
import org.json.JSONObject

// Call forms of the helpers in LorroliaRestKt (`str(o, "key")`, `objects(arr)`, `urlPart(id)`), as
// many screens call them; each one is the extension of the same name.

fun str(json: JSONObject, key: String): String? = json.str(key)

fun objects(array: JSONArray?): List<JSONObject> = array.objects()

fun urlPart(value: String): String = value.urlPart()
