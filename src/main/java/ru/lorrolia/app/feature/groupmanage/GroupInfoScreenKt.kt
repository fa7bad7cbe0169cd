package ru.lorrolia.app.feature.groupmanage

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import coil3.ImageLoader
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.network.urlPart
import ru.lorrolia.app.core.ui.components.LorroliaScreen
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.feature.messages.ReactionSettingsDialog
import ru.lorrolia.app.feature.people.personName

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    uploads: PlaintextUploadRepository,
    chatId: String,
    titleHint: String,
    meUserId: String,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onOpenMedia: () -> Unit = {},
    onOpenProfile: (String) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // chatId is encoded here, and every request on this screen builds on this path.
    val base = "group-chats/${urlPart(chatId)}"
    // Bumped to reload the group data
    val reloadKey = remember { mutableIntStateOf(0) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val members = remember { mutableStateOf(listOf<JSONObject>()) }
    val joinRequests = remember { mutableStateOf(listOf<JSONObject>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val menuMember = remember { mutableStateOf<JSONObject?>(null) }
    val showEdit = remember { mutableStateOf(false) }
    val showLeave = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val actionList = remember { mutableStateOf<List<JSONObject>?>(null) }
    val viewList = remember { mutableStateOf<List<JSONObject>?>(null) }
    val showRoles = remember { mutableStateOf(false) }
    val showModeration = remember { mutableStateOf(false) }
    val showMuted = remember { mutableStateOf(false) }
    val showInvite = remember { mutableStateOf(false) }
    // Member to punish and whether the punishment is a ban
    val punishFor = remember { mutableStateOf<Pair<JSONObject, Boolean>?>(null) }
    // The launcher is registered on every composition, not only when picking. PickVisualMedia
    // delivers a null uri when the user cancels.
    val avatarPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> onAvatarPicked(scope, context, uploads, rest, base, reloadKey, uri) },
    )

    // Keyed on reloadKey, so bumping it cancels any load still running and fetches everything
    // again.
    LaunchedEffect(reloadKey.intValue) {
        error.value = null
        val json = rest.get(base)
        // On failure the previous detail, members and join requests are kept; only the error is
        // shown.
        if (!json.ok) {
            error.value = json.errorMessage
            return@LaunchedEffect
        }
        detail.value = json.json
        val membersJson = rest.get("$base/members")
        members.value = objects(membersJson.json?.optJSONArray("members"))
        val access = json.json?.optJSONObject("access")
        // The owner is matched on the top-level "role", not on the nested "chat" object. Other
        // roles get join requests only when access grants canManageInvites.
        if (access?.optBoolean("canManageInvites") == true || json.json?.optString("role") == "owner") {
            val requestsJson = rest.get("$base/join-requests")
            joinRequests.value = objects(requestsJson.json?.optJSONArray("requests"))
        }
    }

    val meta = detail.value?.optJSONObject("chat")
    val role = detail.value?.let { str(it, "role") }
    // Owner or admin may edit; canModerate adds moderators.
    val isAdmin = role == "owner" || role == "admin"
    val showReactions = remember { mutableStateOf(false) }
    if (showReactions.value) {
        ReactionSettingsDialog(rest, "$base/reactions-settings", false) { showReactions.value = false }
    }
    val canModerate = isAdmin || role == "moderator"

    // The title falls back from the loaded chat title to titleHint, then to "Группа" when the hint
    // is blank. The count reads 0 until members load.
    LorroliaScreen(
        meta?.let { str(it, "title") } ?: titleHint.ifBlank { "Группа" },
        onBack,
        "Участников: ${members.value.size}",
    ) {
        GroupInfoContent(
            meta, imageLoader, role, onOpenMedia, isAdmin, clipboard, context, scope, rest, base, avatarPicker,
            canModerate, meUserId, onOpenProfile, error, detail, reloadKey, showInvite, showEdit, showRoles,
            showReactions, showModeration, showMuted, viewList, actionList, joinRequests, members, menuMember,
            showLeave, showDelete,
        )
    }

    menuMember.value?.let { member ->
        val userId = member.optString("userId")
        // userId is encoded as well, so it cannot break the path.
        val memberPath = "$base/members/${urlPart(userId)}"
        val memberRole = str(member, "role")
        val muted = member.optBoolean("muted")
        ModalBottomSheet(
            onDismissRequest = { menuMember.value = null },
            containerColor = LorroliaColors.SurfaceElevated,
        ) {
            MemberSheetContent(
                member, onOpenProfile, userId, muted, scope, context, rest, memberPath, isAdmin, menuMember,
                reloadKey, punishFor, memberRole,
            )
        }
    }

    // The dialog stays up while punishFor is non-null; cancelling clears it.
    punishFor.value?.let { (member, isBan) ->
        val userId = member.optString("userId")
        val memberPath = "$base/members/${urlPart(userId)}"
        PunishDialog(personName(member), isBan, { punishFor.value = null }) { reason, duration, option ->
            applyPunishment(isBan, punishFor, rest, memberPath, scope, context, reloadKey, reason, duration, option)
        }
    }

    if (showModeration.value) {
        ChatModerationDialog(rest, base) { showModeration.value = false }
    }
    if (showMuted.value) {
        MutedMembersDialog(rest, base) {
            showMuted.value = false
            // Closing the muted list reloads the group so member mute flags reflect any changes
            // made there.
            reloadKey.intValue++
        }
    }
    if (showInvite.value) {
        InviteLinksDialog(rest, base) { showInvite.value = false }
    }

    actionList.value?.let { list ->
        AlertDialog(
            onDismissRequest = { actionList.value = null },
            confirmButton = { ActionListConfirmButton(actionList) },
            title = { ActionListTitle() },
            text = { ActionListText(list, scope, context, rest, base, actionList, reloadKey) },
        )
    }

    viewList.value?.let { list ->
        AlertDialog(
            onDismissRequest = { viewList.value = null },
            confirmButton = { ViewListConfirmButton(viewList) },
            title = { ViewListTitle() },
            text = { ViewListText(list) },
        )
    }

    // The roles and edit dialogs need the loaded chat object. If the flag is set before the first
    // load succeeds, nothing appears until meta arrives.
    if (showRoles.value && meta != null) {
        GroupRolesDialog(meta, { showRoles.value = false }) { roles ->
            saveRoles(showRoles, rest, base, scope, context, reloadKey, roles)
        }
    }

    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            confirmButton = { DeleteGroupConfirmButton(scope, rest, base, onLeft, context, showDelete) },
            dismissButton = { DeleteGroupDismissButton(showDelete) },
            title = { DeleteGroupTitle() },
            text = { DeleteGroupText() },
        )
    }

    if (showLeave.value) {
        AlertDialog(
            onDismissRequest = { showLeave.value = false },
            confirmButton = { LeaveGroupConfirmButton(scope, rest, base, meUserId, onLeft, context, showLeave) },
            dismissButton = { LeaveGroupDismissButton(showLeave) },
            text = { LeaveGroupText() },
        )
    }

    if (showEdit.value && meta != null) {
        // These remember calls have no keys but sit inside the if, so closing the dialog discards
        // them. Reopening reseeds the fields from the current meta, and a reload while the dialog
        // is open does not overwrite the user's edits.
        val editTitle = remember { mutableStateOf(str(meta, "title") ?: "") }
        val editDescription = remember { mutableStateOf(str(meta, "description") ?: "") }
        // Only an exact "private" starts checked; any other value, or none, starts unchecked.
        val editPrivate = remember { mutableStateOf(str(meta, "accessType") == "private") }
        val editBlockLinks = remember { mutableStateOf(meta.optBoolean("blockLinks")) }
        val editBlockInvites = remember { mutableStateOf(meta.optBoolean("blockInvites")) }
        // Unlike the other flags, which default to false, this one defaults to true when the field
        // is absent.
        val editShowModerationEvents = remember { mutableStateOf(meta.optBoolean("showModerationEvents", true)) }
        AlertDialog(
            onDismissRequest = { showEdit.value = false },
            confirmButton = {
                EditGroupSaveButton(
                    scope, rest, base, context, editTitle, showEdit, editDescription, editPrivate, editBlockLinks,
                    editBlockInvites, editShowModerationEvents, reloadKey,
                )
            },
            dismissButton = { EditGroupDismissButton(showEdit) },
            title = { EditGroupTitle() },
            text = {
                EditGroupFields(
                    editTitle, editDescription, editPrivate, editBlockLinks, editBlockInvites,
                    editShowModerationEvents,
                )
            },
        )
    }
}
