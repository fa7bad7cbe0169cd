/*
 * Draws one row of the ban list, with the banned user's name and a lift button. Pressing the
 * button calls onLift with that user's id. Its callback reports the outcome through the two shared
 * states: success bumps the reload counter, and failure sets the failed flag. Whoever owns those
 * states decides how to react.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors

internal class VoiceRoomBansItem(
    private val items: List<VoiceRoomBan>,
    private val onLift: (userId: String, done: (Boolean) -> Unit) -> Unit,
    private val reload: MutableState<Int>,
    private val failed: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        var ban: VoiceRoomBan = items.get(index)
        // The lambda is kept across recompositions and rebuilt only when onLift or ban changes, so
        // it keeps the reload and failed states captured when it was built.
        var onClick: () -> Unit =
            remember(
                onLift,
                ban,
            ) {
                {
                    // On success reload goes up by one, for example from 0 to 1, so observers of
                    // the counter can refetch. On failure only failed is set.
                    onLift(
                        ban.userId
                    ) { ok: Boolean ->
                        if (ok) reload.value++ else failed.value = true
                    }
                }
            }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name all the width the button leaves, on one line ending in an
            // ellipsis.
            Text(
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                text = ban.name,
                modifier = Modifier.weight(1f),
                color = LorroliaColors.TextPrimary,
            )
            TextButton(onClick = onClick) { Text(stringResource(R.string.voice_bans_lift)) }
        }
    }
}
