/*
 * Holds three message UI pieces: a long-press sheet, a pinned-message strip and a forward picker
 * that fills itself from the network. The sheet loads the chat's allowed reactions from a settings
 * path, filters the quick reaction row against them and closes itself whenever a reaction or
 * action is chosen. The forward picker requests direct dialogs and then group chats in turn, maps
 * each JSON entry to a ForwardTarget and hands the combined list to the list-based
 * ForwardPickerDialog. Any failed request adds nothing, so the other list still shows.
 */
package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str

/**
 * Long-press sheet of a message: a row of quick reactions (only those the chat allows, read from
 * [reactionsSettingsPath]) above the actions. Picking a reaction or an action closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageActionsSheet(
    emojiReactions: Boolean,
    onReactionSelected: (String) -> Unit,
    actions: List<MessageAction>,
    onDismiss: () -> Unit,
    rest: LorroliaRest?,
    reactionsSettingsPath: String? = null,
) {
    // null means every reaction is allowed, also while the settings are loading.
    var allowed by remember(reactionsSettingsPath) { mutableStateOf<List<String>?>(null) }
    // Keyed on the path only, so a new path reloads the settings while a new rest instance alone
    // does not.
    LaunchedEffect(reactionsSettingsPath) {
        // Whatever comes back, including null, replaces the list, and the quick row recomposes
        // against it.
        allowed = MessageReactions.allowedFor(rest, reactionsSettingsPath)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = LorroliaColors.SurfaceElevated,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 12.dp)
                .testTag("message_actions_sheet"),
        ) {
            // Re-filtered on every recomposition, so the row shrinks as soon as the settings
            // arrive.
            val quick = MessageReactions.QUICK.filter { MessageReactions.allowed(it, allowed) }
            // The row is hidden both when the chat turns emoji reactions off and when the filter
            // leaves no quick reaction.
            if (emojiReactions && quick.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    quick.forEach { emoji ->
                        Row(
                            modifier = Modifier
                                .background(LorroliaColors.Glass, RoundedCornerShape(14.dp))
                                .clickable {
                                    // The reaction is reported before the sheet is asked to close.
                                    onReactionSelected(emoji)
                                    onDismiss()
                                }
                                .padding(8.dp),
                        ) { ReactionFace(emoji, 28.dp) }
                    }
                }
            }
            // A danger action is drawn in the error colour but behaves like any other.
            actions.forEach { action ->
                Text(
                    text = action.label,
                    color = if (action.danger) LorroliaColors.Error else LorroliaColors.TextPrimary,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // For actions the order is reversed from reactions: the sheet is
                            // dismissed first, then the action runs.
                            onDismiss()
                            action.onClick()
                        }
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                )
            }
            // Cancel only dismisses and triggers no action.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Отмена", color = LorroliaColors.TextSecondary)
            }
        }
    }
}

/**
 * The pinned message strip under a chat header. Tapping the text calls [onClick], the button
 * unpins through [onDismiss].
 */
@Composable
fun PinnedMessageBar(
    text: String,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The whole strip is clickable, while the unpin button handles its own tap, so pressing it
    // unpins without calling onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LorroliaColors.Glass)
            .clickable(onClick = onClick)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
            .testTag("pinned_message_bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Закреплённое сообщение", color = LorroliaColors.PrimaryBright, fontSize = 12.sp)
            // The pinned text is cut to one line with an ellipsis.
            Text(
                text = text,
                color = LorroliaColors.TextPrimary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        TextButton(onClick = onDismiss) {
            Text("Открепить", color = LorroliaColors.TextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Forward picker that loads its targets itself: the direct dialogs, then the group chats.
 */
@Composable
internal fun ForwardPickerDialog(
    rest: LorroliaRest,
    onPick: (ForwardTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts empty, so the list-based dialog shows no targets until both requests finish.
    var targets by remember { mutableStateOf<List<ForwardTarget>>(emptyList()) }
    // Keyed on rest, so the load runs once for each rest instance shown.
    LaunchedEffect(rest) {
        // The two requests run one after the other, and nothing is shown until both have finished.
        val dialogs = rest.get("dialogs")
        val direct = if (dialogs.ok) {
            // Entries without a peerId are dropped; for the title, a peer whose level is not
            // premium but who has a display id of d1 shows as d1, and one with neither falls back
            // to the raw peerId.
            dialogs.json?.optJSONArray("dialogs").objects().mapNotNull { d ->
                val peerId = d.str("peerId") ?: return@mapNotNull null
                // The nickname is shown only for premium peers, as in the dialog list.
                val title = d.str("peerNickname")?.takeIf { d.str("peerLevel") == "premium" }
                    ?: d.str("peerDisplayId")
                    ?: peerId
                ForwardTarget(id = peerId, title = title, isGroup = false)
            }
        } else {
            emptyList()
        }
        // Group chats are requested even if the dialogs request failed, and a failure here yields
        // an empty list.
        val groups = rest.get("group-chats")
        val groupTargets = if (groups.ok) {
            groups.json?.optJSONArray("chats").objects().mapNotNull { g ->
                val id = g.str("id") ?: return@mapNotNull null
                // Chats without an id are dropped, and a chat with no title shows its id.
                ForwardTarget(id = id, title = g.str("title") ?: id, isGroup = true)
            }
        } else {
            emptyList()
        }
        // Direct dialogs come first, then group chats, in the order the server returned them.
        targets = direct + groupTargets
    }
    // The list-based overload receives the targets; a pick is handed on unchanged through onPick.
    ForwardPickerDialog(targets = targets, onDismiss = onDismiss, onPick = onPick)
}
