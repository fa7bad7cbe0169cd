/*
 * Builds the pieces of a group settings screen: dialog buttons and a scrollable form for the
 * group's title, description and four on/off options. Every value lives in a MutableState owned by
 * the caller and passed in by reference, so a change here is seen wherever that state is read. The
 * invite and save buttons first set their dialog flag to false inside the click handler. Only then
 * do they launch a coroutine in the caller's scope that calls sendInvite or updateGroup with the
 * chat id, a refresh callback and a nullable Context.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.network.LorroliaRest

@Composable
private fun InviteButton(
    scope: CoroutineScope,
    rest: LorroliaRest,
    chatId: String,
    refresh: () -> Unit,
    context: Context?,
    otherInvite: MutableState<Boolean>,
) {
    TextButton(onClick = { inviteClicked(scope, otherInvite, rest, chatId, refresh, context) }) { InviteLabel() }
}

/**
 * The flag is cleared before launch, so the dialog closes at once instead of waiting for the
 * network call; launch returns immediately and sendInvite runs later in scope.
 */
private fun inviteClicked(scope: CoroutineScope, modernInvite: MutableState<Boolean>, rest: LorroliaRest, chatId: String, refresh: () -> Unit, context: Context?) { setFlag28(modernInvite, false); scope.launch { sendInvite(rest, chatId, refresh, context) } }

@Composable
private fun CancelButton(legacyInvite: MutableState<Boolean>) {
    // Cancel only sets the flag to false and makes no network call.
    TextButton(onClick = { hideDialog(legacyInvite) }) { CancelLabel() }
}

private fun hideDialog(invite: MutableState<Boolean>) { setFlag28(invite, false) }

private fun hideOtherDialog(picker: MutableState<Boolean>) = setFlag25(picker, false)

@Composable
private fun SaveButton(scope: CoroutineScope, rest: LorroliaRest, chatId: String, title: String, description: String, refresh: () -> Unit, context: Context?, confirmDelete: MutableState<Boolean>) {
    TextButton(onClick = { saveClicked(scope, confirmDelete, rest, chatId, title, description, refresh, context) }) { SaveLabel() }
}

/**
 * title and description are plain Strings captured when SaveButton was last composed, so
 * updateGroup receives the text from that composition, not a later read of the fields.
 */
private fun saveClicked(scope: CoroutineScope, deleteConfirm: MutableState<Boolean>, rest: LorroliaRest, chatId: String, title: String, description: String, refresh: () -> Unit, context: Context?) { setFlag25(deleteConfirm, false); scope.launch { updateGroup(rest, chatId, title, description, refresh, context) } }

@Composable
private fun DeleteButton(confirmDelete: MutableState<Boolean>) {
    TextButton(onClick = { hideThirdDialog(confirmDelete) }) { DeleteLabel() }
}

private fun hideThirdDialog(picker: MutableState<Boolean>) = setFlag25(picker, false)

/**
 * These readers are called during composition, so Compose tracks the state and recomposes the
 * field or switch when its value changes.
 */
private fun readTitle(title: MutableState<String>): String = title.value

private fun readDescription(description: MutableState<String>): String = description.value

private fun readFlag197(closed: MutableState<Boolean>): Boolean = closed.value

/**
 * Writing value triggers recomposition of every composable that read this state.
 */
private fun setFlag198(closed: MutableState<Boolean>, next: Boolean) { closed.value = next }

private fun readFlag200(blockLinks: MutableState<Boolean>): Boolean = blockLinks.value

private fun setFlag201(blockLinks: MutableState<Boolean>, next: Boolean) { blockLinks.value = next }

private fun readFlag203(blockInvites: MutableState<Boolean>): Boolean = blockInvites.value

private fun setFlag204(blockInvites: MutableState<Boolean>, next: Boolean) { blockInvites.value = next }

private fun readFlag206(showActions: MutableState<Boolean>): Boolean = showActions.value

private fun setFlag207(showActions: MutableState<Boolean>, next: Boolean) { showActions.value = next }

private fun clearFlag22Once(editDetails: MutableState<Boolean>) = setFlag22(editDetails, false)

@Composable
private fun GroupInfoContent(
    title: MutableState<String>,
    description: MutableState<String>,
    closed: MutableState<Boolean>,
    blockLinks: MutableState<Boolean>,
    blockInvites: MutableState<Boolean>,
    showActions: MutableState<Boolean>,
) {
    // rememberScrollState keeps the scroll position across recompositions, and verticalScroll lets
    // the form grow taller than the screen.
    val scroll = rememberScrollState()
    Column(Modifier.verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // The title is limited to one line, while the description field below may wrap onto
        // several.
        OutlinedTextField(value = readTitle(title), onValueChange = { updateTitle(title, it) }, label = { TitleLabel() }, singleLine = true)
        OutlinedTextField(value = readDescription(description), onValueChange = { updateDescription(description, it) }, label = { DescriptionLabel() })
        // Each switch shows the current value of its state and passes the toggled boolean to the
        // setter for that same state.
        GroupSwitch("Закрытая группа", readFlag197(closed)) { setClosedGroup(closed, it) }
        GroupSwitch("Запретить ссылки", readFlag200(blockLinks)) { setBlockLinks(blockLinks, it) }
        GroupSwitch("Запретить приглашения", readFlag203(blockInvites)) { setBlockInvites(blockInvites, it) }
        GroupSwitch("Показывать действия модерации", readFlag206(showActions)) { setShowActions(showActions, it) }
    }
}
