/*
 * Holds fixed composable lambdas for the direct-message chat screen: the delete prompt, the dialog
 * button labels, the top-bar icons and a list row shown while older messages load. Each value is
 * created once inside a nested object, so every caller receives the same lambda instance. All
 * colors come from LorroliaColors. The back and retry texts come from string resources, while the
 * other texts are written inline in Russian.
 */
package ru.lorrolia.app.feature.dm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Неизменяемые composable-слоты экрана личного чата: подписи кнопок диалогов,
 * иконки верхней панели и индикатор подгрузки старых сообщений.
 */
@Suppress("TestFunctionName")
internal object ComposableSingletons {
    @Suppress("ktlint:standard:property-naming,FunctionName")
    internal object DmChatScreenKt {
        internal val deleteForAllPrompt: @Composable () -> Unit =
            {
                androidx.compose.material3.Text(
                    "Удалить сообщение у всех?",
                    color = LorroliaColors.TextPrimary,
                )
            }
        /**
         * The RowScope receiver matches button content slots, and the Error color marks this as
         * the destructive choice.
         */
        internal val deleteLabel: @Composable RowScope.() -> Unit =
            {
                androidx.compose.material3.Text(
                    "Удалить",
                    color = LorroliaColors.Error,
                )
            }
        /**
         * Secondary text color makes cancel look weaker than the delete label beside it.
         */
        internal val cancelLabel: @Composable RowScope.() -> Unit =
            {
                androidx.compose.material3.Text(
                    "Отмена",
                    color = LorroliaColors.TextSecondary,
                )
            }
        /**
         * The description is resolved through stringResource during composition, so it follows the
         * app locale, and the auto-mirrored arrow flips in right-to-left layouts.
         */
        internal val backIcon: @Composable () -> Unit =
            {
                androidx.compose.material3.Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.auth_back),
                    tint = LorroliaColors.TextPrimary,
                )
            }
        /**
         * Its description is a fixed string, so it does not follow the locale the way backIcon
         * does.
         */
        internal val securityIcon: @Composable () -> Unit =
            {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Filled.VerifiedUser,
                    contentDescription = "Код безопасности",
                    tint = LorroliaColors.TextSecondary,
                )
            }
        internal val callIcon: @Composable () -> Unit =
            {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Filled.Call,
                    contentDescription = "Позвонить",
                    tint = LorroliaColors.TextPrimary,
                )
            }
        /**
         * Uses the same bright primary color as the retry labels, which sets it apart as an
         * action.
         */
        internal val transferHistoryLabel: @Composable RowScope.() -> Unit =
            {
                androidx.compose.material3.Text(
                    "Перенести историю",
                    color = LorroliaColors.PrimaryBright,
                )
            }
        /**
         * Its body matches retryLabelAlt, but the two are separate values, so editing one leaves
         * the other unchanged.
         */
        internal val retryLabel: @Composable RowScope.() -> Unit =
            {
                androidx.compose.material3.Text(
                    stringResource(R.string.bootstrap_retry),
                    color = LorroliaColors.PrimaryBright,
                )
            }
        /**
         * The LazyItemScope receiver makes this a lazy list item, and the test tag lets UI tests
         * find the older-message loader.
         */
        internal val loadingOlderItem: @Composable LazyItemScope.() -> Unit =
            {
                androidx.compose.foundation.layout.Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                            .testTag("dm_chat_loading_older"),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    // The box and the indicator each add 8dp of padding, so the spinner sits 16dp
                    // from the row's edges.
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier =
                            Modifier
                                .padding(8.dp),
                        color = LorroliaColors.PrimaryBright,
                        strokeWidth = 2.dp,
                    )
                }
            }
        internal val retryLabelAlt: @Composable RowScope.() -> Unit =
            {
                androidx.compose.material3.Text(
                    stringResource(R.string.bootstrap_retry),
                    color = LorroliaColors.PrimaryBright,
                )
            }
    }
}
