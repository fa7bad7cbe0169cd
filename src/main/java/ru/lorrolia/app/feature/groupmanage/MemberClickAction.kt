package ru.lorrolia.app.feature.groupmanage

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MemberClickAction(
    private val canModerate: Boolean,
    private val id: String?,
    private val meUserId: String?,
    private val member: JSONObject,
    private val onOpenProfile: (String) -> Unit,
    private val memberSheetState: MutableState<JSONObject?>,
) : () -> Unit {
    // Moderators get the member sheet for others; everyone else opens the profile.
    override fun invoke() {
        // A moderator's own row also opens the profile. A null id throws at id!! whenever that
        // branch runs.
        if (canModerate && id != meUserId) memberSheetState.value = member
        else onOpenProfile(id!!)
    }
}
