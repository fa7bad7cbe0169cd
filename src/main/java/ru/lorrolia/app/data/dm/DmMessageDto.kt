/*
 * Holds one direct message as decoded by kotlinx.serialization. It carries either plain text or
 * encrypted fields (ciphertext, nonce, ephemeral key, per-device envelopes keyed by string), plus
 * optional media, reply, forward, call, gift and reaction data.
 */
package ru.lorrolia.app.data.dm

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import ru.lorrolia.app.data.e2ee.E2eeDeviceEnvelopeDto

/**
 * Every property has a default, so a JSON object missing any key still decodes. mediaItems falls
 * back to an empty list rather than null, and reactions stays a raw JsonElement of any shape.
 */
@Serializable
data class DmMessageDto(
  val id: String? = null,
  val senderId: String? = null,
  val receiverId: String? = null,
  val text: String? = null,
  val e2ee: Boolean? = null,
  val e2eeVersion: String? = null,
  val ciphertext: String? = null,
  val nonce: String? = null,
  val ephemeralPublicKey: String? = null,
  val deviceBundle: Map<String, E2eeDeviceEnvelopeDto>? = null,
  val createdAt: String? = null,
  val updatedAt: String? = null,
  val deliveredAt: String? = null,
  val readAt: String? = null,
  val mediaStorageKey: String? = null,
  val mediaKind: String? = null,
  val mediaMime: String? = null,
  val mediaName: String? = null,
  val mediaSize: Long? = null,
  val mediaLayout: String? = null,
  val mediaSpoiler: Boolean? = null,
  val mediaItems: List<DmMediaItemDto> = emptyList(),
  val replyToMessageId: String? = null,
  val replySnapshot: DmReplySnapshotDto? = null,
  val forwardPost: DmForwardPostDto? = null,
  val messageType: String? = null,
  val call: DmCallDto? = null,
  val gift: DmGiftDto? = null,
  val reactions: JsonElement? = null,
  val myReaction: String? = null,
)
