/*
 * Holds one direct-message call record for kotlinx.serialization; every property defaults to null,
 * so JSON that lacks any of these keys still decodes.
 */
package ru.lorrolia.app.data.dm

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property names as JSON keys, so renaming a property changes
 * the key it reads and writes.
 */
@Serializable
data class DmCallDto(
    val callSessionId: String? = null,
    val clientRequestId: String? = null,
    val callMessageKey: String? = null,
    val callMode: String? = null,
    val result: String? = null,
    val durationSeconds: Int? = null,
    val startedAt: String? = null,
    val connectedAt: String? = null,
    val endedAt: String? = null,
    val endedByUserId: String? = null,
    val callerUserId: String? = null,
    val calleeUserId: String? = null,
    val endReason: String? = null,
    val reason: String? = null
)
