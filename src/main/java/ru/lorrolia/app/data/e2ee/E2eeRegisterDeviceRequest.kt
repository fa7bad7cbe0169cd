/*
 * Serializable request body that registers a device, sending its identity public key as a string
 * and an optional name.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class E2eeRegisterDeviceRequest(
    val deviceId: String,
    val identityPublicKey: String,
    val deviceName: String? = null,
)
