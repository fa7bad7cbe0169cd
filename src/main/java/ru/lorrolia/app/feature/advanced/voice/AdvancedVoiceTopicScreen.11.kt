package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

// Loudspeaker toggle icon used by VoiceControls; the argument tells whether the loudspeaker is on.
private val VoiceControlsSpeakerIcon: @Composable (Boolean) -> Unit = { speakerOn ->
    Icon(
        imageVector = if (speakerOn) {
            // The AutoMirrored icons flip horizontally in right-to-left layouts.
            Icons.AutoMirrored.Filled.VolumeUp
        } else {
            // When off, the description names the action that turns the loudspeaker on, not the
            // current state.
            Icons.AutoMirrored.Filled.VolumeDown
        },
        contentDescription = if (speakerOn) {
            "Громкая связь включена"
        } else {
            "Включить громкую связь"
        },
        tint = LorroliaColors.textPrimary
    )
}
