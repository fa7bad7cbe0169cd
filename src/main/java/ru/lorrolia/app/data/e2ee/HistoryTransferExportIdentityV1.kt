/*
 * Describes one device identity in a history export; every field defaults to null, so absent keys
 * still decode.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
internal data class HistoryTransferExportIdentityV1(
    val deviceId: String? = null,
    val publicKey: String? = null,
    val secretKey: String? = null,
    val deviceName: String? = null,
)
