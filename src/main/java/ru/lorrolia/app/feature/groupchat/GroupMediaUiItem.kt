/*
 * Models the media a group chat can show, with one case per kind and each exposing a storage key.
 */
package ru.lorrolia.app.feature.groupchat

sealed interface GroupMediaUiItem {
    val storageKey: String?

    data class Photo(override val storageKey: String) : GroupMediaUiItem
    data class Video(override val storageKey: String?, val name: String?, val sizeLabel: String?) : GroupMediaUiItem
    data class Music(override val storageKey: String?, val title: String?, val artist: String?, val durationMs: Long?, val mime: String? = null, val name: String? = null) : GroupMediaUiItem
    data class Voice(override val storageKey: String?, val durationMs: Long?, val waveform: List<Float>?) : GroupMediaUiItem
    data class Document(override val storageKey: String?, val name: String?, val sizeLabel: String?, val mime: String?) : GroupMediaUiItem
}
