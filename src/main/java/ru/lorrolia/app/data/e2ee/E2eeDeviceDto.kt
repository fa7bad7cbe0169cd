/*
 * Serializable device record; every field is nullable and defaults to null when missing.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class E2eeDeviceDto(
    val deviceId: String? = null,
    val identityPublicKey: String? = null,
    val deviceName: String? = null,
)
