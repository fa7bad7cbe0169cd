/*
 * Serializable reply whose four fields all default to null, so decoding accepts input that lacks
 * any of them.
 */
package ru.lorrolia.app.data.e2ee

import kotlinx.serialization.Serializable

@Serializable
data class HistoryTransferCreateResponse(
    val sessionId: String? = null,
    val expiresAt: String? = null,
    val transferVersion: Int? = null,
    val status: String? = null,
)
