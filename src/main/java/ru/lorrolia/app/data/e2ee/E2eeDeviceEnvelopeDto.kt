/*
 * Holds one device envelope of three strings, each null when absent from decoded data.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class E2eeDeviceEnvelopeDto(
    val ciphertext: String? = null,
    val nonce: String? = null,
    val ephemeralPublicKey: String? = null,
)
