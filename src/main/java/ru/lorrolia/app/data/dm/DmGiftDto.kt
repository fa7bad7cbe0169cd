package ru.lorrolia.app.data.dm

import kotlinx.serialization.Serializable

/**
 * A gift card message (messageType "gift"). giftId names the catalog gift and id the purchased
 * row; a blank giftId makes the mapper ignore the gift.
 */
@Serializable
data class DmGiftDto(
    val giftId: String? = null,
    val name: String? = null,
    val icon: String? = null,
    val rarity: String? = null,
    val serial: Int? = null,
    val limit: Int? = null,
    val message: String? = null,
    val id: String? = null,
    val voiceMs: Int? = null,
)
