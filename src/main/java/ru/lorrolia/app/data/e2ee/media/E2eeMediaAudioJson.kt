package ru.lorrolia.app.data.e2ee.media

import kotlinx.serialization.Serializable

/** Music fields of an encrypted media item: the track title shown in the bubble. */
@Serializable
data class E2eeMediaAudioJson(
    val title: String? = null,
)
