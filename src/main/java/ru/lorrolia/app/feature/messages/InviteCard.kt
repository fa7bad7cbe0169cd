/*
 * Shows a chat or channel invite in two forms: a card inside the message list and a confirmation
 * dialog. Both load an InvitePreview through LorroliaRest and keep it in Compose state keyed by
 * the invite token, so a new token starts a fresh load. The card only hands the invite link to
 * DeepLinks.pending. The dialog joins or subscribes if needed and then calls the caller's open
 * callbacks.
 */
package ru.lorrolia.app.feature.messages

import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.app.navigation.DeepLinks
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.urlPart

/**
 * Карточка приглашения в чат/канал внутри переписки. По нажатию ссылка
 * приглашения передаётся в [DeepLinks.pending].
 */
@Composable
fun InviteCard(text: String, modifier: Modifier = Modifier) {
    // The cast requires the Application to be a LorroliaApplication; any other class throws
    // ClassCastException here.
    val rest = (LocalContext.current.applicationContext as LorroliaApplication).rest
    // A null result from InviteMessages.token becomes an empty token, which skips the preview load
    // and disables the button below.
    val token = remember(text) { InviteMessages.token(text) ?: "" }
    var preview by remember(token) { mutableStateOf<InvitePreview?>(null) }
    // The effect restarts whenever the token changes. With an empty token, preview stays null and
    // the card keeps its chat wording and placeholder title.
    LaunchedEffect(token) {
        if (token.isNotEmpty()) preview = InvitePreview.load(rest, token)
    }
    // Stays false while the preview loads or when it fails, so the card defaults to the chat icon
    // and text until a channel preview arrives.
    val isChannel = preview?.isChannel == true
    Column(
        modifier = modifier.width(280.dp)
            .background(LorroliaColors.SurfaceElevated, RoundedCornerShape(16.dp))
            .border(1.dp, LorroliaColors.Border, RoundedCornerShape(16.dp))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(44.dp).background(LorroliaColors.Primary.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (isChannel) Icons.Filled.Campaign else Icons.Filled.Forum, null, Modifier.size(22.dp), tint = LorroliaColors.PrimaryBright)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (isChannel) "Вас пригласили в канал" else "Вас пригласили в чат",
                    color = LorroliaColors.TextPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(preview?.title ?: "Посмотрите детали приглашения", color = LorroliaColors.TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The whole trimmed message text is parsed as the deep-link URI, not just the token.
        // Navigation happens wherever DeepLinks.pending is observed.
        Button(
            onClick = { DeepLinks.pending.value = Uri.parse(text.trim()) },
            enabled = token.isNotEmpty(),
            shape = RoundedCornerShape(11.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LorroliaColors.Primary),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        ) { Text("Открыть") }
    }
}

/** Диалог подтверждения приглашения. */
@Composable
fun InviteDialog(
    token: String,
    rest: LorroliaRest,
    onDismiss: () -> Unit,
    onOpenChannel: (id: String, title: String) -> Unit,
    onOpenGroup: (id: String, title: String, isAdvanced: Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preview and failed flags reset when the token changes, but busy is not keyed and carries
    // over.
    var preview by remember(token) { mutableStateOf<InvitePreview?>(null) }
    var failed by remember(token) { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Together, preview and failed give three states. Null with failed false means still loading,
    // null with failed true means invalid, and a non-null preview means loaded.
    LaunchedEffect(token) {
        preview = InvitePreview.load(rest, token)
        failed = preview == null
    }

    // The dialog is dismissed first, then the channel or group callback runs with the preview's id
    // and title.
    fun openIt(p: InvitePreview) {
        onDismiss()
        if (p.isChannel) onOpenChannel(p.id, p.title) else onOpenGroup(p.id, p.title, p.isAdvanced)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LorroliaColors.SurfaceElevated,
        title = { Text(preview?.title ?: if (failed) "Приглашение недействительно" else "Приглашение…") },
        text = {
            preview?.let { p ->
                Column {
                    Text(p.typeLabel, color = LorroliaColors.PrimaryBright)
                    // The count line appears only when members is zero or more. For example, 0 in
                    // a group shows "Участников: 0", while -1 hides the line.
                    if (p.members >= 0) {
                        val label = if (p.isChannel) "Подписчиков: " else "Участников: "
                        Text(label + p.members, color = LorroliaColors.TextSecondary)
                    }
                }
            }
        },
        confirmButton = {
            preview?.let { p ->
                TextButton(
                    enabled = !busy,
                    onClick = {
                        if (p.alreadyIn) { openIt(p); return@TextButton }
                        busy = true
                        scope.launch {
                            // Channels subscribe through their id-based path, with the id passed
                            // through urlPart. Groups use a fixed join endpoint. Both send the
                            // invite token in the JSON body.
                            val res: RestResult = if (p.isChannel) {
                                rest.post("channels/${urlPart(p.id)}/subscribe", JSONObject().put("inviteToken", token))
                            } else {
                                rest.post("group-chats/join", JSONObject().put("inviteToken", token))
                            }
                            // busy is cleared before the result is checked, so the button is
                            // enabled again after a failure.
                            busy = false
                            // On success the dialog closes and the target opens. On failure a long
                            // toast shows the server message and the dialog stays open for a
                            // retry.
                            if (res.ok) openIt(p) else Toast.makeText(ctx, res.errorMessage, Toast.LENGTH_LONG).show()
                        }
                    },
                ) {
                    // alreadyIn takes priority, so a member sees "Открыть" even for a channel, and
                    // the click skips the network call.
                    Text(
                        when {
                            p.alreadyIn -> "Открыть"
                            p.isChannel -> "Подписаться"
                            else -> "Вступить"
                        },
                    )
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
