/*
 * Supplies a prebuilt icon slot for removing an attachment; as a top-level value it is created
 * once and reused.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Sized to 14dp, smaller than the Icon default of 24dp.
 */
internal val removeAttachmentIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close, "Удалить", Modifier.size(14.dp),
        tint = LorroliaColors.TextPrimary,
    )
}
