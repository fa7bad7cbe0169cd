package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects

// The group name is capped at 64 characters.
private fun onNameChanged(state: MutableState<String>, it: String) {
    state.value = it.take(64)
}

// The group description is capped at 500 characters.
private fun onDescriptionChanged(state: MutableState<String>, it: String) {
    state.value = it.take(500)
}

private fun onOption1Changed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onOption2Changed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onOption3Changed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onOption4Changed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun SaveButton(
    scope: CoroutineScope,
    rest: LorroliaRest,
    groupId: String,
    ctx: Context,
    name: MutableState<String>,
    dialogShown: MutableState<Boolean>,
    desc: MutableState<String>,
    opt1: MutableState<Boolean>,
    opt2: MutableState<Boolean>,
    opt3: MutableState<Boolean>,
    opt4: MutableState<Boolean>,
    clearCache: MutableIntState
) {
    val nameValue = name.value
    // The lambda captures the state holders rather than their values, so it is not rebuilt on
    // every keystroke or switch toggle; the values are read only when the save runs.
    val onClick = remember(scope, rest, groupId, ctx) { { onSaveClick(scope, dialogShown, rest, groupId, name, desc, opt1, opt2, opt3, opt4, ctx, clearCache) } }
    TextButton(
        onClick = onClick,
        enabled = nameValue.isNotBlank(),
        content = { SaveButtonText() }
    )
}

private fun onSaveClick(scope: CoroutineScope, dialogShown: MutableState<Boolean>, rest: LorroliaRest, groupId: String, name: MutableState<String>, desc: MutableState<String>, opt1: MutableState<Boolean>, opt2: MutableState<Boolean>, opt3: MutableState<Boolean>, opt4: MutableState<Boolean>, ctx: Context, clearCache: MutableIntState) {
    // The dialog closes before the save coroutine starts, so it never waits for the network call.
    dialogShown.value = false
    scope.launch {
        saveGroup(rest, groupId, name, desc, opt1, opt2, opt3, opt4, 
            ctx, clearCache)
    }
}

@Composable
private fun CancelButton(dialogShown: MutableState<Boolean>) {
    val onClick = remember { { onCancelClick(dialogShown) } }
    TextButton(
        onClick = onClick,
        content = { CancelButtonText() }
    )
}

private fun onCancelClick(dialogShown: MutableState<Boolean>) {
    dialogShown.value = false
}

@Composable
private fun GroupSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes all remaining width, pushing the switch to the row's end.
        Text(text = label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun GroupRolesDialog(chat: JSONObject, onDismiss: () -> Unit, onSave: (JSONArray) -> Unit) {
    // Each role is copied by re-parsing its JSON text, so edits in the dialog leave the chat's own
    // objects untouched until onSave is called. With no keys, the list is built once and later
    // changes to chat are not picked up while the dialog stays open.
    val roles = remember { mutableStateListOf<JSONObject>().apply { addAll(objects(chat.optJSONObject("settings")?.optJSONArray("roles")).map { r -> JSONObject(r.toString()) }) } }
    // -1 means no role is selected; the title reads this to switch between the list and
    // single-role headings.
    val selected = remember { mutableIntStateOf(-1) }
    val colors = remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { RolesConfirmButton(onSave, selected, roles) },
        dismissButton = { RolesDismissButton(onDismiss) },
        title = { RolesTitle(selected) },
        text = { RolesList(roles, selected, colors) }
    )
}

@Composable
private fun RolesTitle(selected: MutableIntState) {
    Text(text = if (selected.intValue >= 0) "Роль" else "Роли")
}
