/*
 * Serializable registration reply in which every field is nullable and defaults to null when the
 * server omits it.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class E2eeRegisterDeviceResponse(
    val ok: Boolean? = null,
    val deviceId: String? = null,
    val e2eeVersion: String? = null,
)
