/*
 * Serializable session response whose fields are all nullable and default to null, so JSON lacking
 * any key still decodes.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class HistoryTransferSessionResponse(
    val sessionId: String? = null,
    val transferVersion: Int? = null,
    val status: String? = null,
    val expiresAt: String? = null,
    val androidDeviceName: String? = null,
    val androidTempPublicKey: String? = null,
    val androidCurrentDeviceId: String? = null,
    val hasPayload: Boolean? = null
)
