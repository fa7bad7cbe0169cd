package ru.lorrolia.app.feature.music

import androidx.media3.common.Player

/**
 * Snapshot of the shared music player for the UI ([LorroliaMusicPlayer.state]). [storageKey] is
 * the media id of the current item (a track's storage key, or a chat card's play id), or null when
 * nothing is loaded; [coverKey] is that track's cover from the current list.
 */
data class MusicPlayback(
    val storageKey: String? = null,
    val title: String = "",
    val artist: String? = null,
    val coverKey: String? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffle: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    /** A one-off message from the player; cleared with [LorroliaMusicPlayer.clearNotice]. */
    val notice: String? = null,
)
