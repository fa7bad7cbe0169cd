package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.people.NameBadges

// Private composables that draw a participant's avatar, identity texts and
// microphone status row in the voice topic screen.

@Composable
private fun ParticipantAvatarLetter(
    participant: AdvancedVoiceUiParticipant,
    state: VoiceParticipantVisualState,
    loader: ImageLoader,
) {
    // In the Speaking state, the background alpha doubles from 0.25 to 0.50 and a 2 dp green ring
    // is added. Because the border is drawn after clip, it stays inside the avatar size.
    Box(
        modifier = Modifier
            .size(VoiceCameraTileUi.participantAvatarSize)
            .clip(CircleShape)
            .background(
                LorroliaColors.primaryBright.copy(
                    alpha = if (state == VoiceParticipantVisualState.Speaking) 0.50f else 0.25f,
                ),
            )
            .border(
                width = if (state == VoiceParticipantVisualState.Speaking) {
                    2.dp
                } else {
                    0.dp
                },
                color = if (state == VoiceParticipantVisualState.Speaking) {
                    Color(0xFF3DDC84)
                } else {
                    Color.Transparent
                },
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Единый компонент аватара.
        LorroliaDialogAvatar(
            kind = DialogKind.Direct,
            avatarKey = participant.avatarKey,
            imageLoader = loader,
            size = VoiceCameraTileUi.participantAvatarSize,
        )
    }
}

@Composable
private fun ParticipantIdentityTexts(
    participant: AdvancedVoiceUiParticipant,
    onVideo: Boolean,
) {
    // On video the text sits over the frame, so it uses white instead of theme colours.
    val primary = if (onVideo) Color.White else LorroliaColors.textPrimary
    val secondary = if (onVideo) Color.White.copy(alpha = 0.85f) else LorroliaColors.textSecondary
    // Ряд с именем и значками справа.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets the name shrink and ellipsize without stretching, so the
        // badges sit right after the name and are not pushed out by long names.
        Text(
            text = participant.displayName,
            color = primary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        NameBadges.Show(
            userId = participant.userId,
            modifier = Modifier.padding(start = 4.dp),
            iconSize = 15.dp,
        )
    }
    val subtitle = participant.subtitle
    // The subtitle line is dropped on video when there is no subtitle. Off video it always
    // renders, with a single space as a fallback, so the line height stays the same whether or not
    // a subtitle exists.
    if (subtitle != null || !onVideo) {
        Text(
            text = subtitle ?: " ",
            color = secondary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ParticipantMicStatusRow(
    participant: AdvancedVoiceUiParticipant,
    state: VoiceParticipantVisualState,
    onVideo: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Иконка микрофона по mute-state.
        Icon(
            imageVector = if (participant.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
            contentDescription = null,
            tint = when (state) {
                // The glyph follows participant.muted, while the tint follows state; the two are
                // chosen independently of each other.
                VoiceParticipantVisualState.Muted -> Color(0xFFFF6B6B)
                VoiceParticipantVisualState.Speaking -> Color(0xFF3DDC84)
                VoiceParticipantVisualState.Idle -> {
                    if (onVideo) Color.White.copy(alpha = 0.9f) else LorroliaColors.textSecondary
                }
            },
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.size(4.dp))
        Text(
            text = when (state) {
                VoiceParticipantVisualState.Speaking -> "Говорит"
                VoiceParticipantVisualState.Muted -> "Без звука"
                VoiceParticipantVisualState.Idle -> "В канале"
            },
            color = when (state) {
                VoiceParticipantVisualState.Speaking -> Color(0xFF3DDC84)
                // Muted text stays neutral, and only the icon carries the red colour.
                VoiceParticipantVisualState.Muted -> if (onVideo) Color.White.copy(alpha = 0.9f) else LorroliaColors.textSecondary
                VoiceParticipantVisualState.Idle -> if (onVideo) Color.White.copy(alpha = 0.9f) else LorroliaColors.textSecondary
            },
            fontSize = 12.sp,
        )
    }
}
