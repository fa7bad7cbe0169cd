/*
 * Top-level history export with nullable version, binding and timestamp, plus identities that
 * decode to an empty list when absent.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
internal data class HistoryTransferExportV1(
    val v: Int? = null,
    val accountBinding: String? = null,
    val createdAt: String? = null,
    val identities: List<HistoryTransferExportIdentityV1> = emptyList(),
)
