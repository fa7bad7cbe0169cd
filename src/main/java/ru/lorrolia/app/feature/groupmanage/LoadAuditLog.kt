package ru.lorrolia.app.feature.groupmanage

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects

/** Loads the group's audit log entries into [journal]. */
internal suspend fun loadAuditLog(
    rest: LorroliaRest,
    base: String,
    journal: MutableState<List<JSONObject>>,
) {
    // There is no ok check here.
    val r = rest.get("$base/audit-log")
    // The journal is only overwritten when the response carries entries, so earlier entries are kept when a load fails.
    val entries = r.json?.optJSONArray("entries") ?: return
    journal.value = entries.objects()
}
