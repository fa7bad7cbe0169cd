/*
 * Serializable error body with an optional message and code, both defaulting to null.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
internal data class E2eeErrorBody(
    val error: String? = null,
    val code: String? = null,
)
