package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

// Voice call control bar: mute, camera, screen share, optional speaker and leave buttons.
@Composable
private fun VoiceControls(
    muted: Boolean,
    webcamOn: Boolean,
    screenSharing: Boolean,
    enabled: Boolean,
    onToggleMute: () -> Unit,
    onToggleWebcam: () -> Unit,
    onToggleScreenShare: () -> Unit,
    onLeave: () -> Unit,
    // Форма «островок»: компактная тёмная полоса кнопок.
    floating: Boolean = false,
    speakerOn: Boolean? = null,
    onToggleSpeaker: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the dark fill takes the rounded shape. Padding comes after,
    // so it sits inside the fill. wrapContentWidth lets the island shrink to fit its buttons.
    val rowModifier = if (floating) {
        modifier
            .wrapContentWidth()
            .clip(FloatingControlsIslandShape)
            .background(Color.Black.copy(alpha = 0.65f))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    } else {
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp)
    }
    // SpaceEvenly needs spare width, which only the full-width row has. The wrapped island uses
    // fixed 10.dp gaps instead.
    val arrangement = if (floating) {
        Arrangement.spacedBy(10.dp)
    } else {
        Arrangement.SpaceEvenly
    }
    val accent = LorroliaColors.primaryBright
    // On the translucent island, white at 12% alpha replaces the opaque surface colour.
    val neutralFill = if (floating) Color.White.copy(alpha = 0.12f) else LorroliaColors.surfaceElevated

    Row(
        modifier = rowModifier,
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each round button clips to CircleShape before background, so the fill is a circle
        // matching the 56.dp touch target.
        IconButton(
            onClick = onToggleMute,
            enabled = enabled,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(
                    if (muted) {
                        // Красный (#ff6b6b) для состояния mic-off.
                        Color(0xFFFF6B6B)
                    } else {
                        neutralFill
                    },
                )
                .testTag("voice_mute_button"),
        ) {
            // Descriptions name what a tap will do, not the current state.
            Icon(
                imageVector = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                contentDescription = if (muted) "Включить микрофон" else "Выключить микрофон",
                tint = LorroliaColors.textPrimary,
            )
        }

        // The active state uses the accent at 35% alpha. The speaker button uses 30%.
        IconButton(
            onClick = onToggleWebcam,
            enabled = enabled,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(if (webcamOn) accent.copy(alpha = 0.35f) else neutralFill)
                .testTag("voice_camera_button"),
        ) {
            Icon(
                imageVector = if (webcamOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                contentDescription = if (webcamOn) "Выключить камеру" else "Включить камеру",
                tint = LorroliaColors.textPrimary,
            )
        }

        IconButton(
            onClick = onToggleScreenShare,
            enabled = enabled,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(if (screenSharing) accent.copy(alpha = 0.35f) else neutralFill)
                .testTag("voice_screen_button"),
        ) {
            Icon(
                imageVector = if (screenSharing) {
                    Icons.AutoMirrored.Filled.StopScreenShare
                } else {
                    Icons.AutoMirrored.Filled.ScreenShare
                },
                contentDescription = if (screenSharing) "Остановить демонстрацию" else "Демонстрация экрана",
                tint = LorroliaColors.textPrimary,
            )
        }

        // Переключатель маршрута звука; показывается, только если состояние известно.
        if (speakerOn != null) {
            // Like leave, the speaker button ignores enabled. Its off fill is always
            // surfaceElevated, not neutralFill, so on the floating island it stays opaque unlike
            // its neighbours.
            IconButton(
                onClick = onToggleSpeaker,
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(if (speakerOn) accent.copy(alpha = 0.30f) else LorroliaColors.surfaceElevated)
                    .testTag("voice_speaker_button"),
            ) {
                // The icon is the same whether speakerOn is true or false, so only the fill shows
                // the state.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = "Переключить звук на громкую связь",
                    tint = LorroliaColors.textPrimary,
                )
            }
        }

        // Leave takes no enabled flag, so it stays clickable even when enabled is false. Its red
        // fill is the same in both layouts.
        IconButton(
            onClick = onLeave,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Color(0xFFE53935)) // красная кнопка выхода со звонка
                .testTag("voice_leave_button"),
        ) {
            Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = "Выйти из голосового канала",
                tint = LorroliaColors.textPrimary,
            )
        }
    }
}

/**
 * The island is 76.dp tall (56 button plus 2×10 padding), so 32.dp corners give nearly round ends,
 * just short of a full half-circle at 38.dp.
 */
private val FloatingControlsIslandShape = RoundedCornerShape(32.dp)
