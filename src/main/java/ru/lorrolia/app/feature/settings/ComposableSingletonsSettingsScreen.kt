/*
 * Holds each fixed piece of settings text as a composable lambda in an object property, so each
 * lambda is built once and the same instance is reused on every recomposition. The receiver type
 * of each lambda decides which slots accept it: RowScope lambdas fit row-scoped content,
 * LazyGridItemScope lambdas fit lazy grid items, and plain lambdas fit slots with no receiver.
 * None of them read state or take arguments, so they share nothing and need no call order.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.core.design.LorroliaColors

/** Статические слоты content-параметров `SettingsScreen`. */
internal object ComposableSingletonsSettingsScreen {
    /**
     * Uses the secondary text color at 13.sp, so it reads as a muted action, unlike the
     * default-styled labels around it.
     */
    val removeAvatarLabel: @Composable RowScope.() -> Unit = {
            Text("Убрать аватар", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
        }
    val changeProfileLabel: @Composable () -> Unit = {
                    Text("Изменить профиль")
                }
    val changePhotoLabel: @Composable RowScope.() -> Unit = { Text("Сменить фото профиля") }
    val aboutSelfLabel: @Composable () -> Unit = {
                Text("О себе")
            }
    val youtubeLabel: @Composable () -> Unit = { Text("YouTube") }
    val twitchLabel: @Composable () -> Unit = { Text("Twitch") }
    val discordLabel: @Composable () -> Unit = { Text("Discord") }
    val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }
    /**
     * This, cancelAccountDeleteLabel and cancelDeleteForeverLabel show the same text as three
     * separate lambdas, so editing one leaves the other two unchanged.
     */
    val cancelEditLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val devicesAndSessionsTitle: @Composable () -> Unit = { Text("Устройства и сеансы") }
    /**
     * This red is a literal rather than an LorroliaColors entry, and the same literal is repeated in
     * deleteAlwaysLabel. Changing it here leaves that label unchanged.
     */
    val finishLabel: @Composable RowScope.() -> Unit = {
            Text("Завершить", color = Color(0xFFFF6B6B), fontSize = 12.sp)
        }
    /**
     * Labels without color or fontSize take both from the surrounding text style.
     */
    val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    val endAllOtherSessionsLabel: @Composable RowScope.() -> Unit = { Text("Завершить все другие") }
    val cancelAccountDeleteLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val changePasswordTitle: @Composable () -> Unit = { Text("Смена пароля") }
    val currentPasswordLabel: @Composable () -> Unit = { Text("Текущий пароль") }
    val newPasswordLabel: @Composable () -> Unit = { Text("Новый пароль") }
    val codeFromEmailLabel: @Composable () -> Unit = { Text("Код из письма") }
    val cancelDeleteForeverLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val deleteAccountLabel: @Composable () -> Unit = {
                    Text("Удалить аккаунт")
                }
    /**
     * Shares color and size with avatarFrameLabel and differs only in top padding (8.dp here,
     * 12.dp there), which sets the gap above each grid section heading.
     */
    val coverLabel: @Composable LazyGridItemScope.() -> Unit = {
                    Text(
                        "Обложка",
                        Modifier.padding(start = 6.dp, top = 8.dp, bottom = 4.dp),
                        color = LorroliaColors.TextSecondary,
                        fontSize = 13.sp,
                    )
                }
    val avatarFrameLabel: @Composable LazyGridItemScope.() -> Unit = {
                    Text(
                        "Рамка аватара",
                        Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp),
                        color = LorroliaColors.TextSecondary,
                        fontSize = 13.sp,
                    )
                }
    /**
     * Unlike the two headings, this text is padded on both sides (6.dp start and end) and has no
     * top padding, so the wrapped lines keep clear of the grid edges.
     */
    val chatBackgroundDescription: @Composable LazyGridItemScope.() -> Unit = {
                    Text(
                        "Фон области сообщений в личных чатах и группах. Выбор сохраняется в аккаунте и виден на всех ваших устройствах.",
                        Modifier.padding(start = 6.dp, end = 6.dp, bottom = 8.dp),
                        color = LorroliaColors.TextSecondary,
                        fontSize = 13.sp,
                    )
                }
    val nicknameLabel: @Composable () -> Unit = { Text("Ник") }
    /**
     * Only the color is set here, so the size comes from the style of the slot that hosts it.
     */
    val atSignLabel: @Composable () -> Unit = {
                    Text("@", color = LorroliaColors.TextSecondary)
                }
    val saveNicknameLabel: @Composable RowScope.() -> Unit = { Text("Сохранить ник") }
    /**
     * Sets the red color but, unlike finishLabel, no fontSize, so the two red labels can differ in
     * size.
     */
    val deleteAlwaysLabel: @Composable RowScope.() -> Unit = {
                    Text("Удалить навсегда", color = Color(0xFFFF6B6B))
                }
}
