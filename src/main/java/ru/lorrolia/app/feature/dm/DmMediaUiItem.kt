/*
 * Defines a closed set of immutable media variants, so a `when` over DmMediaUiItem can cover every
 * case without an else branch.
 */
package ru.lorrolia.app.feature.dm

sealed interface DmMediaUiItem {
    data class Image(val storageKey: String) : DmMediaUiItem
    data class Video(val storageKey: String?, val name: String?, val sizeLabel: String?) : DmMediaUiItem
    data class File(val name: String?, val sizeLabel: String?, val mime: String?) : DmMediaUiItem
    data class Voice(val durationLabel: String?) : DmMediaUiItem
    /**
     * Only title, artist and duration label are required; the other fields default to null.
     */
    data class Audio(
        val title: String?,
        val artist: String?,
        val durationLabel: String?,
        val storageKey: String? = null,
        val durationMs: Long? = null,
        val mime: String? = null,
        val name: String? = null,
    ) : DmMediaUiItem

    /**
     * Requires mediaId, kindLabel and isPhoto; the voice and music fields default to false or
     * null.
     */
    data class E2ee(
        val mediaId: String,
        val kindLabel: String,
        val displayName: String?,
        val sizeLabel: String?,
        val isPhoto: Boolean,
        val isVoice: Boolean = false,
        val voiceDurationMs: Long? = null,
        val voiceWaveform: List<Float>? = null,
        val isMusic: Boolean = false,
        val audioTitle: String? = null,
        val audioArtist: String? = null,
        val mime: String? = null,
    ) : DmMediaUiItem
}
