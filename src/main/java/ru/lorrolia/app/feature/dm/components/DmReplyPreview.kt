/*
 * Shows a quoted reply in a direct-message thread as a rounded, tinted box with the sender's name
 * above a short preview of the message text.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.text.MessagePreview
import ru.lorrolia.app.feature.dm.DmReplyUi

@Composable
fun DmReplyPreview(
    reply: DmReplyUi,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so its constraints apply outside the
    // full-width background and the inner padding.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(LorroliaColors.Glass, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // Long sender names are cut to one line with an ellipsis.
        Text(
            text = reply.senderName,
            color = LorroliaColors.PrimaryBright,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The reply text goes through MessagePreview.plain and is capped at two lines, so a long
        // message cannot make the box taller.
        Text(
            text = MessagePreview.plain(reply.previewText),
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
