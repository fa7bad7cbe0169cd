/*
 * Supplies the icon slot for cancelling a reply; its contentDescription gives accessibility
 * services a spoken label, and the secondary text tint keeps it muted.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

internal val cancelReplyIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Отменить ответ",
        tint = LorroliaColors.TextSecondary,
    )
}
