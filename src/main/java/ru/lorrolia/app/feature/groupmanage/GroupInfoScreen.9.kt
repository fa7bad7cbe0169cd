package ru.lorrolia.app.feature.groupmanage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import ru.lorrolia.app.core.network.str

// Content of the group roles dialog: the list of roles with the buttons that
// add or remove them, or the editor of the selected role's name and permissions.
@Composable
private fun GroupRolesDialogContent(
    roles: SnapshotStateList<JSONObject>,
    selectedRow: MutableIntState,
    draftVersion: MutableIntState,
) {
    // An index of -1 or one past the end gives null, so any such value shows the role list instead
    // of the editor.
    val role = roles.getOrNull(selectedRow.intValue)
    Column(
        Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        if (role == null) {
            roles.forEachIndexed { index, item ->
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        (item.str("name") ?: "Роль"),
                        modifier = Modifier
                            .weight(1f)
                            .clickable { selectedRow.intValue = index }
                            .padding(vertical = 10.dp),
                    )
                    // System roles get no remove button.
                    if (item.str("type") != "system") {
                        TextButton(
                            onClick = {
                                roles.removeAt(index)
                            },
                        ) { RoleRemoveLabel() }
                    }
                }
            }
            // The new role is selected at once, which opens its editor.
            TextButton(
                onClick = {
                    roles.add(
                        JSONObject()
                            .put("id", "custom_" + System.currentTimeMillis())
                            .put("name", "Новая роль")
                            .put("type", "custom")
                            .put("permissions", JSONObject().put("sendMessages", true)),
                    )
                    selectedRow.intValue = roles.lastIndex
                },
            ) { RoleAddLabel() }
        } else {
            // Every edit bumps the version, so the editor is rebuilt from the role's JSON.
            key(draftVersion.intValue) {
                // Names are cut to 40 characters, so pasted text longer than that is shortened.
                OutlinedTextField(
                    value = role.optString("name"),
                    onValueChange = { value ->
                        role.put("name", value.take(40))
                        draftVersion.intValue = draftVersion.intValue + 1
                    },
                    label = { RoleNameLabel() },
                    singleLine = true,
                )
                // A missing permissions object is created and attached to the role, so switch
                // changes are kept in the role's JSON.
                val permissions = role.optJSONObject("permissions")
                    ?: JSONObject().also { role.put("permissions", it) }
                ROLE_PERMISSIONS.forEach { (key, label) ->
                    val checked = if (key == "manageTopics" && !permissions.has(key)) {
                        // When manageTopics is missing, only the role with id "admin" shows it on;
                        // a stored value always wins.
                        role.optString("id") == "admin"
                    } else {
                        permissions.optBoolean(key)
                    }
                    GroupSwitch(
                        label,
                        checked,
                    ) { value ->
                        permissions.put(key, value)
                        // Writes to a JSONObject are not Compose state, so only this version bump
                        // redraws the switch.
                        draftVersion.intValue = draftVersion.intValue + 1
                    }
                }
            }
        }
    }
}
