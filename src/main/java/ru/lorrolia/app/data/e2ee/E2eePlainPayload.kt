/*
 * Holds a versioned text payload plus raw JSON media elements, empty by default.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.json.JsonElement

data class E2eePlainPayload(
    val version: Int,
    val text: String,
    val mediaElements: List<JsonElement> = emptyList(),
)
