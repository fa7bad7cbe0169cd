/*
 * Builds two sets of rows for a group's menu as ColumnScope extensions: invite-link rows that
 * copy, share or replace the group's invite link, and admin rows that open management sheets. Most
 * rows only set a MutableState flag that the caller owns, and the caller shows the matching sheet
 * when it changes. The other rows pass the coroutine scope, REST client and group id on to helpers
 * such as act, openJournal and openBlocked. The working counter and all flags are shared with the
 * caller.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.ui.components.LorroliaMenuRow

// Share and invite-link rows and admin rows of the group menu.
@Composable
private fun ColumnScope.shareAndLinkRows(
    invite: JSONObject?,
    canCreateLinks: Boolean,
    scope: CoroutineScope,
    context: Context,
    rest: LorroliaRest,
    groupId: String,
    clipboard: ClipboardManager,
    working: MutableIntState,
    showExpiring: MutableState<Boolean>,
) {
    // If invite is null, token is null and the copy and share rows are left out.
    val token = invite?.str("inviteToken")
    if (token != null) {
        // The link is rebuilt on each recomposition by putting the token into the query string.
        val link = "https://invite.example/invite?token=$token"
        LorroliaMenuRow("Скопировать ссылку", icon = Icons.Filled.ContentCopy, onClick = {
            clipboard.setText(AnnotatedString(link))
            toast(context, "Ссылка скопирована")
        })
        // runCatching catches any exception from startActivity, so a device with no share target
        // does not crash the menu.
        LorroliaMenuRow("Поделиться приглашением", icon = Icons.Filled.Share, onClick = {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            runCatching { context.startActivity(Intent.createChooser(intent, "Приглашение")) }
        })
    }
    // These rows depend only on canCreateLinks and not on the token, so a group without a current
    // link can still create one.
    if (canCreateLinks) {
        // The action comes from linkUpdateAction for this group and is handed to act with the
        // working counter and a success message.
        LorroliaMenuRow("Создать новую ссылку", icon = Icons.Filled.Link, onClick = {
            act(scope, context, working, linkUpdateAction(rest, groupId), "Ссылка обновлена")
        })
        // This row only raises the flag, and the caller draws the limited-link sheet.
        LorroliaMenuRow("Ссылки с лимитом и сроком", icon = Icons.Filled.AddLink, onClick = { showExpiring.value = true }, hasChevron = true)
    }
}

@Composable
private fun ColumnScope.adminRows(
    launcher: ManagedActivityResultLauncher<*, *>,
    scope: CoroutineScope,
    rest: LorroliaRest,
    groupId: String,
    showSettings: MutableState<Boolean>,
    showRoles: MutableState<Boolean>,
    showReactions: MutableState<Boolean>,
    showModeration: MutableState<Boolean>,
    showWriteAccess: MutableState<Boolean>,
    showJournal: MutableState<Boolean>,
    showBlocked: MutableState<Boolean>,
) {
    LorroliaMenuRow("Настройки группы", icon = Icons.Filled.Settings, onClick = { showSettings.value = true }, hasChevron = true)
    // The picker result returns through the caller's launcher callback and not through this row.
    LorroliaMenuRow("Сменить аватар", icon = Icons.Filled.PhotoCamera, onClick = { changeAvatarAction(this, launcher) })
    LorroliaMenuRow("Роли", icon = Icons.Filled.AdminPanelSettings, onClick = { setRolesFlag(showRoles) }, hasChevron = true)
    LorroliaMenuRow("Реакции", icon = Icons.Filled.Settings, onClick = { setReactionsFlag(showReactions) }, hasChevron = true)
    LorroliaMenuRow("Модерация", icon = Icons.Filled.Shield, onClick = { setModerationFlag(showModeration) }, hasChevron = true)
    LorroliaMenuRow("Без права писать", icon = Icons.Filled.Block, onClick = { setWriteFlag(showWriteAccess) }, hasChevron = true)
    // Unlike the flag-only rows above, the journal and blocked rows give their helpers the scope,
    // rest and groupId as well as the flag.
    LorroliaMenuRow("Журнал действий", icon = Icons.Filled.History, onClick = { openJournal(scope, rest, groupId, showJournal) }, hasChevron = true)
    LorroliaMenuRow("Заблокированные", icon = Icons.Filled.Block, onClick = { openBlocked(scope, rest, groupId, showBlocked) }, hasChevron = true)
}
