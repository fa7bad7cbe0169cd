package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.feature.channels.AuditList
import ru.lorrolia.app.feature.people.personName

@Composable
private fun MemberListContent(
    list: List<JSONObject>,
    coroutineScope: CoroutineScope,
    context: Context,
    rest: LorroliaRest,
    groupId: String,
    membersList: MutableState<List<JSONObject>?>,
    refreshKey: MutableIntState
) {
    // A non-empty list whose entries all lack ids still renders an empty column, not this
    // placeholder.
    if (list.isEmpty()) {
        Text("Никого нет")
    } else {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            list.forEach { member ->
                // Entries without any user id are skipped
                val userId = member.str("userId") ?: member.str("userInternalId") ?: return@forEach
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Weight lets the name take the free width, keeping the button at the row's
                    // end.
                    Text(personName(member), modifier = Modifier.weight(1f))
                    TextButton(
                        onClick = remember(coroutineScope, context, rest, groupId, userId) {
                            {
                                // Setting the list to null dismisses the member list the same way
                                // the close button does, and this happens before the unblock
                                // request starts rather than after it finishes.
                                setMembersList(membersList, null)
                                // Only wrapped here; runGroupAction decides when the request
                                // actually runs.
                                val unblockCall: suspend () -> RestResult = { rest.unblockGroupMember(groupId, userId) }
                                runGroupAction(coroutineScope, context, refreshKey, unblockCall, "Блокировка снята")
                            }
                        }
                    ) { Text("Снять блокировку") }
                }
            }
        }
    }
}

@Composable
private fun DismissMembersButton(membersList: MutableState<List<JSONObject>?>) {
    fun clearMembers() { setMembersList(membersList, null) }
    TextButton(onClick = ::clearMembers) { Text("Закрыть") }
}

private fun dismissAudits(auditsList: MutableState<List<JSONObject>?>) {
    setAuditsList(auditsList, null)
}

@Composable
private fun AuditsContent(list: List<JSONObject>) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AuditList(list)
    }
}

@Composable
private fun AuditsCloseButton(auditsList: MutableState<List<JSONObject>?>) {
    fun clearAuditsList() { setAuditsList(auditsList, null) }
    TextButton(onClick = ::clearAuditsList) { Text("Закрыть") }
}

private fun closeRolesDialog(rolesDialogOpen: MutableState<Boolean>) {
    setRolesDialogOpen(rolesDialogOpen, false)
}

private fun saveRoles(
    rolesDialogOpen: MutableState<Boolean>,
    rest: LorroliaRest,
    groupId: String,
    coroutineScope: CoroutineScope,
    context: Context,
    refreshKey: MutableIntState,
    roles: JSONArray
) {
    // The dialog closes immediately, before the save request is launched.
    setRolesDialogOpen(rolesDialogOpen, false)
    val call: suspend () -> RestResult = { rest.setGroupRoles(groupId, roles) }
    runGroupAction(coroutineScope, context, refreshKey, call, "Роли сохранены")
}

private fun closeMembersDialog(membersDialogOpen: MutableState<Boolean>) {
    setMembersDialogOpen(membersDialogOpen, false)
}
