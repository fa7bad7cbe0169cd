/*
 * Holds fixed composable lambdas for the group chat screen: delete and cancel labels, a delete
 * prompt, a back icon, join and retry labels, and a loading row for older messages. Each is a val
 * in a nested object, so it is built once and the same lambda instance is reused on every
 * recomposition. RowScope receivers let the lambdas fill button content slots, and the
 * LazyItemScope receiver lets one serve as a lazy list item.
 */
package ru.lorrolia.app.feature.groupchat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors

internal object ComposableSingletons {

    internal object GroupChatScreenKt {

        /**
         * The delete and cancel labels use hardcoded Russian text, while the retry labels and back
         * icon read string resources.
         */
        val deleteButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Удалить", color = LorroliaColors.Error)
        }

        val cancelButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Отмена", color = LorroliaColors.TextSecondary)
        }

        /**
         * Has no receiver, so it fits any parameterless content slot.
         */
        val deleteMessageQuestion: @Composable () -> Unit = {
            Text(text = "Удалить сообщение?", color = LorroliaColors.TextPrimary)
        }

        /**
         * The content description comes from a string resource, so screen readers announce the
         * back action.
         */
        val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.auth_back),
                tint = LorroliaColors.TextPrimary,
            )
        }

        val joinButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Вступить")
        }

        val retryButtonText: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.bootstrap_retry), color = LorroliaColors.PrimaryBright)
        }

        /**
         * The test tag gives UI tests a stable handle on this row; the box and the spinner each
         * add 8dp of padding.
         */
        val olderLoadingItem: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .testTag("gc_chat_loading_older"),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(8.dp),
                    color = LorroliaColors.PrimaryBright,
                    strokeWidth = 2.dp,
                )
            }
        }

        /**
         * Renders the same text and colour as retryButtonText; only the name differs.
         */
        val retryButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.bootstrap_retry), color = LorroliaColors.PrimaryBright)
        }
    }
}
