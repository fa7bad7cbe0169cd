/*
 * Serialized form of one encrypted media item, with optional nested audio and voice details.
 */
package ru.lorrolia.app.data.e2ee.media

import kotlinx.serialization.Serializable

@Serializable
internal data class E2eeMediaItemJson(
    val sk: String? = null,
    val fk: String? = null,
    val fn: String? = null,
    val fmt: String? = null,
    val mime: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val size: Long? = null,
    val audio: E2eeMediaAudioJson? = null,
    val voice: E2eeMediaVoiceJson? = null,
)
