/*
 * Peer id, display title and nullable avatar key for a direct-message header.
 */
package ru.lorrolia.app.feature.dm

data class DmPeerHeader(
    val peerId: String,
    val title: String,
    val avatarKey: String?,
)
