/*
 * Serializable payload of a transfer version and temporary public key; the two device fields
 * default to null and may be omitted.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class HistoryTransferCreateRequest(
    val transferVersion: Int,
    val androidTempPublicKey: String,
    val androidDeviceName: String? = null,
    val androidCurrentDeviceId: String? = null,
)
