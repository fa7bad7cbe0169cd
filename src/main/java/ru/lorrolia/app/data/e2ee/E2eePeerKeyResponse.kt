/*
 * Models a peer's key registration reply; absent JSON keys decode as null or an empty device list.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class E2eePeerKeyResponse(
    val registered: Boolean? = null,
    val identityPublicKey: String? = null,
    val devices: List<E2eeDeviceDto> = emptyList(),
    val updatedAt: String? = null,
)
