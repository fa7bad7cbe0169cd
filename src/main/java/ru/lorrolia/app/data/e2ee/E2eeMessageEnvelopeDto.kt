package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

/**
 * Зашифрованный envelope сообщения.
 */
@Serializable
data class E2eeMessageEnvelopeDto(
    val id: String? = null,
    val e2ee: Boolean? = null,
    val e2eeVersion: String? = null,
    val ciphertext: String? = null,
    val nonce: String? = null,
    val ephemeralPublicKey: String? = null,
    val deviceBundle: Map<String, E2eeDeviceEnvelopeDto>? = null,
    val messageType: String? = null,
)
