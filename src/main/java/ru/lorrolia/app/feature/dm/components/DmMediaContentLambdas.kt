/*
 * Provides icon slots for video, voice and file content, all tinted the bright primary color, plus
 * a retry button label.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

internal val videoIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Videocam, "Видео", tint = LorroliaColors.PrimaryBright)
}

internal val micIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Mic, "Голосовое сообщение", tint = LorroliaColors.PrimaryBright)
}

internal val fileIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Description, "Файл", tint = LorroliaColors.PrimaryBright)
}

/**
 * Has the RowScope receiver that a Material3 button content slot requires, so it cannot be passed
 * where a plain composable lambda is expected.
 */
internal val mediaRepeatButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить", color = LorroliaColors.PrimaryBright)
}
