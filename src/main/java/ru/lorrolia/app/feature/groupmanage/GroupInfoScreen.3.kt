/*
 * Builds two list items and a menu row for a group info screen in Jetpack Compose, reading group
 * fields from a JSONObject via str. groupHeaderItem draws the avatar, optional description and the
 * viewer's role, while groupActionsItem lays out grouped rows whose visibility depends on
 * canManage and on whether the group has an invite token. The mutable state holders, the launcher,
 * the scope and the REST client are all created by the caller, and groupActionsItem only forwards
 * them to invitesRowContent and managementRowContent. A null group is accepted throughout and
 * simply drops the fields it would supply.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.ui.components.LorroliaMenuRow
import ru.lorrolia.app.core.ui.components.LorroliaPicture
import ru.lorrolia.app.core.ui.components.LorroliaPictures
import ru.lorrolia.app.core.ui.components.LorroliaRowGroup
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar

/**
 * Takes role as a raw string and passes it both to LorroliaPictures.staffRole for an optional icon
 * and to roleLabel for the visible text.
 */
@Composable
private fun LazyItemScope.groupHeaderItem(
    group: JSONObject?,
    imageLoader: ImageLoader,
    role: String,
) {
    // Centred header: group avatar, description and role.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // avatarKey is null when group is null or has no avatarStorageKey, and the avatar
        // component receives that null as is.
        LorroliaDialogAvatar(
            kind = ru.lorrolia.app.feature.dialogs.DialogKind.Group,
            avatarKey = group?.str("avatarStorageKey"),
            imageLoader = imageLoader,
            size = 84.dp,
        )
        Spacer(Modifier.height(8.dp))
        // Description in regular weight with secondary ink.
        group?.str("description")?.let {
            Text(it, color = LorroliaColors.textSecondary, fontSize = 14.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer sits inside let together with the icon, so when staffRole returns null
            // the label starts flush with no leftover 4.dp gap.
            LorroliaPictures.staffRole(role)?.let {
                LorroliaPicture(it, size = 18.dp)
                Spacer(Modifier.width(4.dp))
            }
            Text(roleLabel(role), color = LorroliaColors.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Holds no state of its own: every MutableState and MutableIntState is owned by the caller, so
 * edits made in the invites or management rows stay visible to it across recompositions.
 */
@Composable
private fun LazyItemScope.groupActionsItem(
    canManage: Boolean,
    group: JSONObject?,
    onMediaClick: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    rest: LorroliaRest,
    role: String,
    clipboardManager: ClipboardManager,
    inviteCount: MutableIntState,
    inviteTokenState: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    avatarState: MutableState<String?>,
    privacyState: MutableState<String>,
    pendingState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    deleteState: MutableState<Boolean>,
) {
    // The media row is shown for every role and is not tied to canManage.
    LorroliaRowGroup {
        mediaMenuRow(onClick = onMediaClick)
    }

    // Invites block: shown to managers, and to others only when an invite token exists.
    val showInvites = canManage || group?.str("inviteToken") != null
    if (showInvites) {
        LorroliaRowGroup(header = "Приглашения") {
            invitesRowContent(
                group = group,
                canManage = canManage,
                scope = scope,
                context = context,
                rest = rest,
                role = role,
                clipboardManager = clipboardManager,
                inviteCount = inviteCount,
                inviteTokenState = inviteTokenState,
            )
        }
    }

    // Management block, shown only to managers.
    if (canManage) {
        // Only the management rows get launcher and the save, delete and pending flags, so only
        // managers can reach those states from here.
        LorroliaRowGroup(header = "Управление") {
            managementRowContent(
                launcher = launcher,
                scope = scope,
                rest = rest,
                role = role,
                nameState = nameState,
                descriptionState = descriptionState,
                avatarState = avatarState,
                privacyState = privacyState,
                pendingState = pendingState,
                savingState = savingState,
                deleteState = deleteState,
            )
        }
    }
}

/**
 * Declared on ColumnScope so it can be called inside the LorroliaRowGroup content lambda above.
 */
@Composable
private fun ColumnScope.mediaMenuRow(onClick: () -> Unit) {
    LorroliaMenuRow(
        title = "Медиа и файлы",
        leadingVector = Icons.Filled.PhotoLibrary,
        showChevron = true,
        onClick = onClick,
    )
}
