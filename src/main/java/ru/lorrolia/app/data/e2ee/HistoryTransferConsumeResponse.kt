/*
 * Models the serialized reply to consuming a history transfer: ciphertext, nonce, ephemeral key
 * and session details.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a reply missing any key still decodes.
 */
@Serializable
data class HistoryTransferConsumeResponse(
    val exportVersion: Int? = null,
    val ciphertext: String? = null,
    val nonce: String? = null,
    val ephemeralPublicKey: String? = null,
    val sessionId: String? = null,
    val consumedAt: String? = null,
)
