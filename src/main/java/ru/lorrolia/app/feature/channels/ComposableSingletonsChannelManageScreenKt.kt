package ru.lorrolia.app.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Composable singletons used inside [ChannelManageScreen].
 */
internal object ComposableSingletonsChannelManageScreenKt {
    /** TextField label — field title. */
    val nameLabel: @Composable () -> Unit = { Text("Название") }

    /** TextField label — description. */
    val descriptionLabel: @Composable () -> Unit = { Text("Описание") }

    /** Save button. */
    val saveButton: @Composable RowScope.() -> Unit = {
        Text("Сохранить", color = LorroliaColors.PrimaryBright)
    }

    /** Delete button (destructive). */
    val deleteButton: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = Color(0xFFFF6B6B), fontSize = 12.sp)
    }

    /** Remove role item. */
    val removeRoleButton: @Composable RowScope.() -> Unit = {
        Text("Снять роль", fontSize = 12.sp)
    }

    /** Author role item. */
    val authorLabel: @Composable RowScope.() -> Unit = { Text("Автор", fontSize = 12.sp) }

    /** Admin role item. */
    val adminLabel: @Composable RowScope.() -> Unit = { Text("Админ", fontSize = 12.sp) }

    /** Block button (destructive). */
    val blockButton: @Composable RowScope.() -> Unit = {
        Text("Блок", color = Color(0xFFFF6B6B), fontSize = 12.sp)
    }

    /** Delete confirmation dialog body text. */
    val deleteConfirmText: @Composable () -> Unit =
        { Text("Удалить канал со всеми публикациями? Это нельзя отменить.") }

    /** Delete confirmation dialog confirm button. */
    val confirmDeleteButton: @Composable RowScope.() -> Unit =
        { Text("Удалить", color = Color(0xFFFF6B6B)) }

    /** Delete confirmation dialog dismiss button. */
    val cancelButton: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
