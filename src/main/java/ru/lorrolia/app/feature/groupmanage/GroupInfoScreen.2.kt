/*
 * Holds private helpers for a Jetpack Compose group info screen: small accessors that read or
 * write MutableState holders, a handler for a picked avatar image, a runner for REST actions, and
 * the composable that lays out the screen body. The helpers share state only through the same
 * MutableState and MutableIntState objects passed into each of them. Both the action runner and
 * the retry message increment the shared reload tick. groupInfoContent chooses an error message, a
 * loading indicator or a LazyColumn of header, actions, members, items and footer, based on
 * errorState and infoState.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository

private fun noAction() {}

/**
 * Reads the shared reload counter; callers add one to it and write it back through setReloadTick.
 */
private fun reloadTick(state: MutableIntState): Int = state.intValue

private fun groupInfo(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun itemList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun memberList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun errorText(state: MutableState<String?>): String? = state.value

private fun details(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun addOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAddOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun removeOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setRemoveOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun editOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEditOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun requestList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun bannedList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun banOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setBanOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun unbanOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setUnbanOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun inviteOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setInviteOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leaveOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLeaveOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun transfer(state: MutableState<Pair<JSONObject, Boolean>?>): Pair<JSONObject, Boolean>? = state.value

// Avatar picker result: uploads the picked image, if any.
private fun onAvatarPicked(
    scope: CoroutineScope,
    context: Context,
    repository: PlaintextUploadRepository,
    rest: LorroliaRest,
    label: String,
    reloadState: MutableIntState,
    uri: Uri?,
) {
    // A null Uri, which the visual media picker delivers when nothing was chosen, leaves
    // everything unchanged.
    if (uri != null) {
        // The upload runs in a coroutine of the given scope and receives reloadState, so the
        // avatar upload can bump the reload tick too.
        scope.launch {
            uploadGroupAvatar(context, repository, uri, rest, label, reloadState)
        }
    }
}

private fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

private fun confirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Closing the confirmation only clears its flag and has no other side effect.
 */
private fun closeConfirm(state: MutableState<Boolean>) {
    setConfirmOpen(state, false)
}

// Runs a REST call, toasts the result and triggers a reload.
private fun act(
    scope: CoroutineScope,
    context: Context,
    reloadState: MutableIntState,
    call: suspend () -> RestResult,
    doneMessage: String? = null,
) {
    scope.launch {
        val result = call()
        // On success the optional doneMessage is shown, and a null doneMessage means no toast at
        // all; on failure the server's errorMessage is shown instead, so a result with ok false
        // and errorMessage "Forbidden" toasts "Forbidden".
        val message = if (result.ok) doneMessage else result.errorMessage
        if (message != null) {
            toast(context, message)
        }
        // The tick is incremented whether the call succeeded or failed, for example from 3 to 4,
        // so the data is reloaded after every action.
        setReloadTick(reloadState, reloadTick(reloadState) + 1)
    }
}

@Composable
private fun ColumnScope.groupInfoContent(
    info: JSONObject,
    imageLoader: ImageLoader,
    title: String,
    onLeave: () -> Unit,
    isAdmin: Boolean,
    clipboard: ClipboardManager,
    context: Context,
    scope: CoroutineScope,
    rest: LorroliaRest,
    label: String,
    avatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    canEdit: Boolean,
    hint: String,
    onSelected: (JSONObject) -> Unit,
    errorState: MutableState<String?>,
    infoState: MutableState<JSONObject?>,
    reloadState: MutableIntState,
    addOpenState: MutableState<Boolean>,
    removeOpenState: MutableState<Boolean>,
    editOpenState: MutableState<Boolean>,
    requestsState: MutableState<List<JSONObject>>,
    bannedState: MutableState<Boolean>,
    banOpenState: MutableState<Boolean>,
    unbanOpenState: MutableState<Boolean>,
    inviteOpenState: MutableState<Boolean>,
    membersState: MutableState<List<JSONObject>>,
    itemsState: MutableState<List<JSONObject>>,
    transferState: MutableState<Pair<JSONObject, Boolean>?>,
    titleState: MutableState<String?>,
    footerState: MutableState<String?>,
) {
    // The error is shown full screen only while no group info has loaded yet; once infoState holds
    // data, a later error leaves the list on screen.
    if (errorText(errorState) != null && groupInfo(infoState) == null) {
        // errorText is read again here after the null check above, and the retry lambda increments
        // the reload tick in the same way act does.
        LorroliaMessage(errorText(errorState)!!) { setReloadTick(reloadState, reloadTick(reloadState) + 1) }
    } else if (groupInfo(infoState) == null) {
        // With no error and no info, the first load is still in progress.
        LorroliaLoading()
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            item { infoHeaderItem(info, imageLoader, title) }
            item {
                actionsItem(
                    isAdmin, info, onLeave, scope, context, rest, label, clipboard, reloadState, addOpenState,
                    avatarLauncher, removeOpenState, editOpenState, requestsState, bannedState, banOpenState,
                    unbanOpenState, inviteOpenState,
                )
            }

            // The members title and rows are left out entirely when the list is empty, while the
            // items section below always shows its title even with no entries.
            if (memberList(membersState).isNotEmpty()) {
                item { MembersTitle() }
                // Keys from memberKey let LazyColumn keep rows matched to members across reloads;
                // LazyColumn throws if two members yield the same key.
                items(memberList(membersState), key = ::memberKey) { member ->
                    memberRow(member, scope, context, rest, label, reloadState)
                }
            }

            item { ItemsTitle() }
            // Item rows get canEdit, the hint and onSelected, plus transferState, so choosing or
            // moving an entry is handled by the row itself.
            items(itemList(itemsState), key = ::itemKey) { entry ->
                itemRow(entry, canEdit, hint, onSelected, transferState, imageLoader)
            }

            // The footer is always the last element, after the items list.
            item { footerItem(title, titleState, footerState) }
        }
    }
}
