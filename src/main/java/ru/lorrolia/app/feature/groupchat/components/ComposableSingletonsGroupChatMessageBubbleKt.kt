/*
 * Holds two icon lambdas for the group-chat message bubble: a video icon and a file icon. Each is
 * created once with composableLambdaInstance under its own key and kept in a val, so repeated
 * compositions share one instance. Both use the bright primary tint and read no outside state,
 * which allows tracked = false.
 */
package ru.lorrolia.app.feature.groupchat.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Лямбды из GroupChatMessageBubble.kt, закэшированные как синглтоны.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$GroupChatMessageBubbleKt` {

    /**
     * Video icon with the content description "Видео".
     */
    internal val `lambda$1629828002`: @Composable () -> Unit = composableLambdaInstance(
        key = 1629828002,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = "Видео",
                tint = LorroliaColors.PrimaryBright,
            )
        },
    ) as @Composable () -> Unit

    /**
     * File icon, described as "Файл" for accessibility services.
     */
    internal val `lambda$1498347289`: @Composable () -> Unit = composableLambdaInstance(
        key = 1498347289,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.Description,
                contentDescription = "Файл",
                tint = LorroliaColors.PrimaryBright,
            )
        },
    ) as @Composable () -> Unit
}
