/*
 * Collects slot lambdas for an image viewer: white toolbar icons, menu entry labels and button
 * labels. Those typed with a RowScope receiver match the content slot of Material3 buttons, while
 * the plain ones fit icon and text slots such as menu items. Each is a top-level value, so the
 * same instance is passed on every recomposition.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Tinted plain white rather than with the LorroliaColors values used by the other slots.
 */
internal val closeViewerIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Закрыть", tint = Color.White)
}

internal val moreActionsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, "Действия", tint = Color.White)
}

internal val saveToGalleryText: @Composable () -> Unit = {
    Text("Сохранить в галерею")
}

internal val shareText: @Composable () -> Unit = {
    Text("Поделиться")
}

internal val infoText: @Composable () -> Unit = {
    Text("Информация")
}

internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

internal val infoButtonText: @Composable () -> Unit = {
    Text("Информация")
}

/**
 * Drawn in the bright primary color, unlike the other labels here, which take their color from the
 * surrounding content.
 */
internal val repeatButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить", color = LorroliaColors.PrimaryBright)
}

internal val repeatTextButton: @Composable RowScope.() -> Unit = {
    Text("Повторить", color = LorroliaColors.PrimaryBright)
}
