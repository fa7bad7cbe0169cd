/*
 * A click handler for one discover list row. It opens the row as a channel or as a group,
 * depending on which tab is active.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Клик по строке: канал или группа (или продвинутая группа). */
internal class DiscoverItemClickAction(
    private val onOpenChannel: (String, String) -> Unit,
    private val id: String?,
    private val title: String,
    private val onOpenGroup: (String, String, Boolean) -> Unit,
    private val row: JSONObject,
    private val channelsTab: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * The tab is read when the click happens, not when the object is built.
     */
    override fun invoke() {
        if (channelsTab.value) {
            onOpenChannel(id!!, title)
        } else {
            // A missing isAdvanced field reads as false.
            val advanced = row.optBoolean("isAdvanced")
            onOpenGroup(id!!, title, advanced)
        }
    }
}
