/*
 * Shows one event of the room menu list as a padded line of its text, in the primary text color at
 * 13 sp.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.data.realtime.VoiceRoomEvent

internal class VoiceRoomMenuItem(private val items: List<VoiceRoomEvent>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // items.get throws when the index is outside the list, so the index must come from the
        // same list that sets the lazy list's size.
        var event: VoiceRoomEvent = items.get(index)
        Text(
            text = event.text,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = LorroliaColors.TextPrimary,
            fontSize = 13.sp,
        )
    }
}
