/*
 * Decodes a device list; a missing devices field gives an empty list, a missing registered gives
 * null.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class E2eeDevicesResponse(
    val registered: Boolean? = null,
    val devices: List<E2eeDeviceDto> = emptyList(),
)
