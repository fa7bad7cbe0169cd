package ru.lorrolia.app.feature.sparks

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Кнопка воспроизведения мелодии по [audioPath].
 * При уходе кнопки из композиции играющий трек останавливается.
 */
@Composable
fun SparksMelodyButton(audioPath: String, modifier: Modifier = Modifier) {
    val playingPath by SparksMelody.playing.collectAsState()
    // One shared playing value means at most one button shows Pause at a time.
    val isPlaying = playingPath == audioPath
    DisposableEffect(audioPath) {
        // Stop only if this path is still the one playing, so disposing one button never stops a
        // track started from another. Keying on audioPath also stops the old track when the path
        // changes.
        onDispose { if (SparksMelody.playing.value == audioPath) SparksMelody.stop() }
    }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, Sparks.RarityRare.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
            .clickable { SparksMelody.toggle(audioPath) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Sparks.RarityRare,
        )
        Text(
            text = if (isPlaying) "Пауза" else "Мелодия",
            color = Sparks.RarityRare,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/** Кнопка воспроизведения голосовой заметки */
@Composable
fun SparksVoiceButton(path: String, durationMs: Int?, modifier: Modifier = Modifier) {
    // Read here because the click lambda is not composable and cannot read LocalContext itself.
    val ctx = LocalContext.current
    val playingPath by SparksMelody.playing.collectAsState()
    val isPlaying = playingPath == path
    DisposableEffect(path) {
        // Same rule as the melody button: stop only a track this button still owns.
        onDispose { if (SparksMelody.playing.value == path) SparksMelody.stop() }
    }
    // Длительность в секундах с округлением до ближайшей
    val sec = ((durationMs ?: 0) + 500) / 1000
    val c = LorroliaColors.PrimaryBright
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, c.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
            .clickable { SparksMelody.toggleVoice(ctx, path) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp), tint = c,
        )
        // Seconds are padded to two digits, e.g. 7 s gives "0:07". When sec is 0, including a null
        // duration, only the label is shown.
        Text(
            "${if (isPlaying) "Пауза" else "Голосовое"}${if (sec > 0) " · ${sec / 60}:${(sec % 60).toString().padStart(2, '0')}" else ""}",
            color = c, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp),
        )
    }
}
