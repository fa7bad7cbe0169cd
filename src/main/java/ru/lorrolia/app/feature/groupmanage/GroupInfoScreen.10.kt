package ru.lorrolia.app.feature.groupmanage

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.R

// While a role is being edited the button only leaves the editor; otherwise it hands the staged roles back.
@Composable
private fun RolesDialogButtons(
    onSave: (JSONArray) -> Unit,
    dialogIndex: MutableIntState,
    staged: SnapshotStateList<JSONObject>,
) {
    if (rolesDialogIndex(dialogIndex) >= 0) {
        TextButton(onClick = { resetRolesDialogIndex(dialogIndex) }) { Text(stringResource(R.string.account_done)) }
    } else {
        // A fresh array is built on each click in staged order, so an empty staged list still
        // saves an empty array.
        TextButton(onClick = {
            val users = JSONArray(); staged.forEach(users::put)
            onSave(users)
        }) { Text(stringResource(R.string.account_done)) }
    }
}

@Composable
private fun RolesDialogClose(onDone: () -> Unit) {
    TextButton(onClick = onDone) { Text(stringResource(R.string.function_close)) }
}

private fun setRolesDialogIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setRolesDialogPage(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * -1 marks that no role is being edited; any value of 0 or more makes the confirm button close the
 * editor instead of saving.
 */
private fun resetRolesDialogIndex(state: MutableIntState) = setRolesDialogIndex(state, -1)
