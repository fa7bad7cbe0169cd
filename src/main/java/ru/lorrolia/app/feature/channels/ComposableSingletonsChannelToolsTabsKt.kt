package ru.lorrolia.app.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Composable singletons used inside [ChannelToolsTabs].
 */
internal object ComposableSingletonsChannelToolsTabsKt {
    /** Publish now button. */
    val publishNowButton: @Composable RowScope.() -> Unit = {
        Text("Опубликовать сейчас", color = LorroliaColors.PrimaryBright)
    }

    /** Delete button. */
    val deleteTabButton: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = LorroliaColors.Error)
    }
}
