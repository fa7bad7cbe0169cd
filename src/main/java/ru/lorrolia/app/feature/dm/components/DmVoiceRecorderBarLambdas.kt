/*
 * Supplies the stop icon and the delete and send labels for a voice recording bar.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

internal val stopRecordingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Stop,
        contentDescription = "Остановить запись",
        tint = LorroliaColors.PrimaryBright,
    )
}

/**
 * The muted secondary color sets delete apart from send, which uses the bright primary color like
 * the stop icon.
 */
internal val deleteRecordingText: @Composable RowScope.() -> Unit = {
    Text("Удалить", color = LorroliaColors.TextSecondary)
}

internal val sendRecordingText: @Composable RowScope.() -> Unit = {
    Text("Отправить", color = LorroliaColors.PrimaryBright)
}
