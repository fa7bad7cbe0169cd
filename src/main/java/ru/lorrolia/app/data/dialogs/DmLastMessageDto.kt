/*
 * Serializable record of one message's plain-text and encryption fields, decoded with
 * kotlinx.serialization.
 */
package ru.lorrolia.app.data.dialogs

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so payloads that omit any key still decode.
 */
@Serializable
data class DmLastMessageDto(
    val id: String? = null,
    val text: String? = null,
    val createdAt: String? = null,
    val senderId: String? = null,
    val receiverId: String? = null,
    val e2ee: Boolean? = null,
    val e2eeVersion: String? = null,
    val ciphertext: String? = null,
    val nonce: String? = null,
    val ephemeralPublicKey: String? = null,
    val messageType: String? = null,
)
