/*
 * Renders a one-row green bar for an active voice session, reading its state from the session
 * manager's ui flow so that each change to that state redraws the bar. A tap anywhere on the row
 * opens the full view. The two icon buttons handle their own taps instead: mute goes straight to
 * the manager, and leave is passed up to the caller.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compact bar for an active voice session. Tapping it calls [onOpen].
 *
 * Shows: the room title (falling back to the topic title), a connection /
 * participant-count line, a mute toggle, and a leave button.
 */
@Composable
fun VoiceMiniBar(
    session: ActiveVoiceSession,
    onOpen: () -> Unit,
    onLeave: () -> Unit,
) {
    // No initial value is passed, so ui must be a StateFlow. Its current value draws the first
    // frame, and each later value recomposes the bar.
    val ui by session.manager.ui.collectAsState()

    // Modifier order matters here. The background comes before statusBarsPadding, so the green
    // also fills behind the status bar. The clickable comes after it, so taps on the status bar
    // inset do not open the view. The padding comes after the clickable, so the tap and ripple
    // area still spans the padded edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1F7A4D))
            .statusBarsPadding()
            .clickable(onClick = onOpen)
            .padding(start = 14.dp, end = 4.dp)
            .testTag("voice_mini_bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight gives the text column whatever width the two fixed-size buttons leave, so a
        // long title is cut with an ellipsis instead of pushing the buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            // When the room has no title yet (null), the session's topic title is shown instead.
            Text(
                text = ui.room.title ?: session.topicTitle,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only Connected shows the participant count; with three participants the line reads
            // "В голосовом канале · 3". Every other connection state falls to the else branch.
            val subtitle = when (ui.connection) {
                AdvancedVoiceConnectionUi.Connected -> "В голосовом канале · ${ui.participants.size}"
                AdvancedVoiceConnectionUi.Reconnecting -> "Переподключение…"
                else -> "Подключение…"
            }
            Text(
                text = subtitle,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp,
                maxLines = 1,
            )
        }

        IconButton(
            onClick = { session.manager.toggleMute() },
            modifier = Modifier.testTag("voice_mini_mute"),
        ) {
            // The icon shows the current state, with MicOff while muted. The content description
            // names the action a tap will perform.
            Icon(
                imageVector = if (ui.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                contentDescription = if (ui.muted) "Включить микрофон" else "Выключить микрофон",
                tint = Color.White,
                modifier = Modifier.size(22.dp),
            )
        }
        IconButton(
            onClick = onLeave,
            modifier = Modifier.testTag("voice_mini_leave"),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                contentDescription = "Покинуть голосовой канал",
                tint = Color.White,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
