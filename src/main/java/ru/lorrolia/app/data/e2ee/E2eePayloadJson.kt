/*
 * Serializable JSON shape whose absent keys decode as null or as an empty element list.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class E2eePayloadJson(
    val v: Int? = null,
    val t: String? = null,
    val m: List<JsonElement> = emptyList(),
)
