/*
 * Renders a full-screen Compose view for a chat route whose content can't be shown yet. It has a
 * header row with a back arrow and a title chosen from the route kind, above a centered spinner, a
 * message and the raw id. System back and the arrow both call the same onBackClick, so the caller
 * owns navigation.
 */
package ru.lorrolia.app.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Stand-in for a chat that is not available yet: it opens once the chat list has synced. [kind]
 * is the chat kind of the route (`dm`, `groupchat` or `channel`), [navigationId] its id.
 */
@Composable
fun ChatPlaceholderScreen(
    kind: String,
    navigationId: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sends the system back gesture to onBackClick while this screen is in composition, so it
    // behaves the same as the header arrow.
    BackHandler(onBack = onBackClick)
    // The kind is trimmed and lowercased before matching, so " DM " gives "Личный чат". Aliases
    // such as "gc" or "ch" share a title with the full names, and any unknown or empty kind falls
    // back to "Чат".
    val title = when (kind.trim().lowercase()) {
        "dm", "direct" -> "Личный чат"
        "groupchat", "group", "gc" -> "Группа"
        "channel", "ch" -> "Канал"
        else -> "Чат"
    }
    // The "chat_placeholder" test tag lets UI tests find this screen as a whole.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LorroliaColors.Background)
            .statusBarsPadding()
            .testTag("chat_placeholder"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = LorroliaColors.TextPrimary)
            }
            Text(title, color = LorroliaColors.TextPrimary, style = MaterialTheme.typography.titleLarge)
        }
        // weight(1f) makes this column fill the height left under the header, so
        // Arrangement.Center centers its content in that area rather than on the whole screen.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Чат станет доступен после синхронизации",
                color = LorroliaColors.TextPrimary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // The id is shown exactly as passed, with no trimming or check, so an empty id renders
            // as "ID ".
            Text(
                text = "ID $navigationId",
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
