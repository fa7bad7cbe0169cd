/*
 * Renders one encrypted voice message as a row with a play/pause button, a seekable waveform and a
 * time label, plus an error line when playback fails. The playback state is shared and belongs to
 * whichever media is current. Every value taken from it is therefore used only when its mediaId
 * matches this item; otherwise the bubble shows its idle, unplayed view. Taps and seeks go
 * straight to the caller's callbacks, which decide what happens.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.voice.VoicePlaybackUiState
import ru.lorrolia.app.data.voice.formatVoiceDuration
import ru.lorrolia.app.feature.dm.DmMediaUiItem
import kotlin.ranges.coerceIn

@Composable
fun DmVoiceMessagePlayer(
    item: DmMediaUiItem.E2ee,
    loadState: E2eeMediaLoadState,
    playback: VoicePlaybackUiState,
    onPlayPause: () -> Unit,
    onSeekFraction: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A missing metadata duration becomes 0, so progress stays at 0 until the player reports a
    // length.
    val durationMs = item.voiceDurationMs ?: 0L
    val peaks = item.voiceWaveform.orEmpty()
    // The spinner shows while the media is downloading or decrypting, or while the player is
    // loading this same item.
    val isLoading = loadState is E2eeMediaLoadState.Downloading ||
        loadState is E2eeMediaLoadState.Decrypting ||
        (playback is VoicePlaybackUiState.Loading && playback.mediaId == item.mediaId)
    val isPlaying = playback is VoicePlaybackUiState.Ready &&
        playback.mediaId == item.mediaId &&
        playback.playing
    // Position from another message's playback is ignored, so this bubble starts at 0.
    val positionMs = if (playback is VoicePlaybackUiState.Ready && playback.mediaId == item.mediaId) {
        playback.positionMs
    } else {
        0L
    }
    val resolvedDuration = if (playback is VoicePlaybackUiState.Ready && playback.mediaId == item.mediaId) {
        playback.durationMs
    } else {
        null
    }
    // Prefer the player's duration once known, otherwise fall back to the message metadata.
    val effectiveDuration = resolvedDuration?.takeIf { it > 0L } ?: durationMs
    // Example: 15000 ms played of 60000 ms gives 0.25. A zero duration yields 0 instead of
    // dividing by zero, and overshoot is clamped to 1.
    val progress = if (effectiveDuration > 0L) {
        (positionMs.toFloat() / effectiveDuration).coerceIn(0f, 1f)
    } else {
        0f
    }
    val hasError = playback is VoicePlaybackUiState.Error && playback.mediaId == item.mediaId

    Row(
        modifier = modifier
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LorroliaColors.Glass)
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .testTag("dm_voice_message_player"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One button serves both play and pause, and the caller decides which applies; it stays
        // clickable while the spinner is shown.
        IconButton(
            onClick = onPlayPause,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .testTag("dm_voice_bubble_play"),
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                    color = LorroliaColors.PrimaryBright,
                )
            } else {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
                    tint = LorroliaColors.PrimaryBright,
                )
            }
        }
        // Seek fractions come from VoiceWaveformCanvas and pass through unchanged.
        VoiceWaveformCanvas(
            waveform = peaks,
            progress = progress,
            onSeek = onSeekFraction,
            modifier = Modifier
                .weight(1f)
                .height(32.dp),
        )
        // An error shows a dash. While playing, the label shows the elapsed position, even at 0.
        // After a pause mid-message it also shows the position. Otherwise it shows the metadata
        // duration rather than the player's duration.
        Text(
            text = when {
                hasError -> "—"
                isPlaying -> formatVoiceDuration(positionMs)
                positionMs > 0L -> formatVoiceDuration(positionMs)
                else -> formatVoiceDuration(durationMs)
            },
            modifier = Modifier.padding(end = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = LorroliaColors.TextSecondary,
        )
    }
    // The error text is emitted after the Row as a separate element, so where it appears depends
    // on the caller's layout.
    if (hasError) {
        Text(
            text = "Не удалось воспроизвести голосовое сообщение",
            modifier = Modifier.padding(start = 12.dp, top = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = LorroliaColors.TextSecondary,
        )
    }
}
