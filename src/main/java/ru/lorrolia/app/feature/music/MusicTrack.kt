/*
 * Track record whose storageKey the player uses as media id and as the cover lookup key.
 */
package ru.lorrolia.app.feature.music

data class MusicTrack(
    val id: String,
    val storageKey: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val durationMs: Long,
    val coverKey: String?,
    val mime: String?,
    val name: String?,
)
