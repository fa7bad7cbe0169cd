/*
 * Draws one direct-message row. The main composable lines the bubble up at the end for outgoing
 * messages and at the start otherwise, and caps its width at a share of the screen. It gives the
 * bubble a background unless the content is one of the bare kinds, and hands the content to a
 * renderer for its kind. The E2EE media state map, the cache key and the image, voice and media
 * callbacks are not read here; they pass unchanged to DmMediaContent. Below the content it draws
 * reactions, then a footer with the edited marker, time and delivery icon. When a message holds
 * only photos, the footer is dropped and the same data goes to the media as an overlay. A second,
 * small composable draws the encrypted placeholder text on its own.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.text.MessageTokens
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.voice.VoicePlaybackUiState
import ru.lorrolia.app.feature.dm.DmDeliveryState
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.dm.DmMediaUiItem
import ru.lorrolia.app.feature.dm.DmMessageContent
import ru.lorrolia.app.feature.dm.DmMessageDirection
import ru.lorrolia.app.feature.dm.DmMessageUiModel
import ru.lorrolia.app.feature.messages.InviteCard
import ru.lorrolia.app.feature.messages.InviteMessages
import ru.lorrolia.app.feature.messages.MessageReactionsRow
import ru.lorrolia.app.feature.messages.MessageTextOrMedia
import ru.lorrolia.app.feature.sparks.SparksGiftCard
import ru.lorrolia.app.feature.sparks.SparksGiftUi

/**
 * Renders a single message row. compactTop sets the top gap to 2 dp instead of 8 dp. The row is
 * test-tagged with the message id so each bubble can be found on its own.
 */
@Composable
fun DmMessageBubble(
    message: DmMessageUiModel,
    imageLoader: ImageLoader,
    compactTop: Boolean,
    e2eeMediaStates: Map<String, E2eeMediaLoadState> = emptyMap(),
    accountScopedCacheKey: String = "",
    onEnsureE2eeMedia: (String) -> Unit = {},
    onRetryE2eeMedia: (String) -> Unit = {},
    onOpenImage: (DmImageViewerState) -> Unit = {},
    voicePlayback: VoicePlaybackUiState = VoicePlaybackUiState.Idle,
    onVoicePlayPause: (String, Long?) -> Unit = { _, _ -> },
    onVoiceSeek: (messageId: String, fraction: Float) -> Unit = { _, _ -> },
    onToggleReaction: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // isOutgoing drives the row alignment, the bubble colour, the delivery icon and the outgoing
    // flag passed to the call and gift cards.
    val isOutgoing = message.direction is DmMessageDirection.Outgoing
    val shape = RoundedCornerShape(20.dp)
    // Caps the bubble at 80% of the screen width. For example, a 400 dp wide screen gives a cap of
    // 320 dp.
    val maxBubbleWidth: Dp = (LocalConfiguration.current.screenWidthDp * 0.8f).dp
    // Calls, gifts, invites, media tokens and big emoji render without the bubble background.
    val bareBubble = when (val c = message.content) {
        is DmMessageContent.Call, is DmMessageContent.Gift -> true
        is DmMessageContent.Text ->
            InviteMessages.isInvite(c.text) ||
                MessageTokens.media(c.text) != null ||
                MessageTokens.bigEmojiCount(c.text) > 0
        else -> false
    }
    // Bare bubbles get no background, so the card or emoji draws on the screen directly; other
    // bubbles are coloured by direction, both with the 20 dp rounded shape.
    val bubbleBackground = when {
        bareBubble -> Modifier
        isOutgoing -> Modifier.background(LorroliaColors.OutgoingBubble, shape)
        else -> Modifier.background(LorroliaColors.SurfaceElevated, shape)
    }

    // Media-only means a Media message with a null or blank caption, at least one item, and every
    // item either a plain image or an E2EE photo. The isNotEmpty check matters because all on an
    // empty list returns true, so without it an empty media message would count as media-only.
    val isMediaOnly = message.content is DmMessageContent.Media &&
        message.content.caption.isNullOrBlank() &&
        message.content.items.isNotEmpty() &&
        message.content.items.all { item ->
            item is DmMediaUiItem.Image ||
                (item is DmMediaUiItem.E2ee && item.isPhoto)
        }

    // The Row fills the width so that End arrangement can push outgoing bubbles to the right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = if (compactTop) 2.dp else 8.dp)
            .testTag("dm_message_${message.id}"),
        horizontalArrangement = if (isOutgoing) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The width cap comes first. Media-only bubbles also wrap to their content's width.
        // Background is applied before padding, so the padding sits inside the coloured shape.
        // Padding is 0 dp for bare bubbles, 4 dp on each side for media-only, and 12 dp by 8 dp
        // otherwise. Media content never counts as bare, so media-only bubbles keep their
        // background.
        Column(
            modifier = Modifier
                .widthIn(max = maxBubbleWidth)
                .then(if (isMediaOnly) Modifier.wrapContentWidth() else Modifier)
                .then(bubbleBackground)
                .padding(
                    horizontal = if (bareBubble) 0.dp else if (isMediaOnly) 4.dp else 12.dp,
                    vertical = if (bareBubble) 0.dp else if (isMediaOnly) 4.dp else 8.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A reply preview, when present, sits above the content inside the same bubble.
            message.reply?.let { DmReplyPreview(it) }

            when (val content = message.content) {
                is DmMessageContent.Text -> {
                    // The invite check here matches the one used for bareBubble, so an invite card
                    // is always drawn without a background. Other text, including the media-token
                    // and big-emoji cases that also made the bubble bare, goes to
                    // MessageTextOrMedia.
                    if (InviteMessages.isInvite(content.text)) {
                        InviteCard(content.text)
                    } else {
                        MessageTextOrMedia(content.text)
                    }
                }
                is DmMessageContent.EncryptedUnavailable -> {
                    Text(
                        text = "🔒 Зашифрованное сообщение",
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                is DmMessageContent.Media -> {
                    DmMediaContent(
                        messageId = message.id,
                        items = content.items,
                        caption = content.caption,
                        imageLoader = imageLoader,
                        e2eeMediaStates = e2eeMediaStates,
                        accountScopedCacheKey = accountScopedCacheKey,
                        onEnsureE2eeMedia = onEnsureE2eeMedia,
                        onRetryE2eeMedia = onRetryE2eeMedia,
                        onOpenImage = onOpenImage,
                        voicePlayback = voicePlayback,
                        onVoicePlayPause = onVoicePlayPause,
                        onVoiceSeek = onVoiceSeek,
                        timeOverlay = if (isMediaOnly) {
                            // The overlay is built only for media-only messages, because the
                            // footer row below is skipped for them. This keeps the time, edited
                            // flag and delivery state visible on photo-only bubbles.
                            TimeOverlay(
                                timeText = message.timeText,
                                edited = message.edited,
                                outgoing = isOutgoing,
                                deliveryState = message.deliveryState,
                            )
                        } else {
                            null
                        },
                    )
                }
                is DmMessageContent.Call -> {
                    DmCallCard(call = content.call, outgoing = isOutgoing)
                }
                is DmMessageContent.Gift -> {
                    // The gift card's own rowId is always null. content.rowId is used only to
                    // build the voice path, and only when both it and voiceMs are non-null.
                    SparksGiftCard(
                        SparksGiftUi(
                            rowId = null,
                            giftId = content.giftId,
                            name = content.name,
                            icon = content.icon,
                            rarity = content.rarity,
                            serial = content.serial,
                            limit = content.limit,
                            message = content.message,
                            voicePath = if (content.voiceMs != null && content.rowId != null) {
                                "/sparks/gifts/${content.rowId}/voice"
                            } else {
                                null
                            },
                            voiceMs = content.voiceMs,
                        ),
                        outgoing = isOutgoing,
                    )
                }
                is DmMessageContent.Forward -> {
                    // A forwarded item becomes an inner rounded card showing the label, channel
                    // title and snippet, plus an attachment count when mediaCount is above zero.
                    // Any non-blank body text is drawn under that card, outside it.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = "Переслано из канала",
                            color = LorroliaColors.PrimaryBright,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = content.forward.channelTitle,
                            color = LorroliaColors.TextPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = content.forward.snippet,
                            color = LorroliaColors.TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (content.forward.mediaCount > 0) {
                            Text(
                                text = "Вложений: ${content.forward.mediaCount}",
                                color = LorroliaColors.TextSecondary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    if (!content.bodyText.isNullOrBlank()) {
                        Text(
                            text = content.bodyText,
                            color = LorroliaColors.TextPrimary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                // Unsupported is matched as an object, without is, and shows fallback text in the
                // secondary colour.
                DmMessageContent.Unsupported -> {
                    Text(
                        text = "Неподдерживаемый тип сообщения",
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // The reactions row is called for every message kind, with this message's reactions
            // and the user's own reaction, and sits under the content inside the bubble.
            MessageReactionsRow(
                reactions = message.reactions,
                myReaction = message.myReaction,
                onToggleReaction = onToggleReaction,
            )

            // The footer is right-aligned within the bubble and shown for every message except
            // media-only ones.
            if (!isMediaOnly) {
                Row(
                    modifier = Modifier.align(Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (message.edited) {
                        Text(
                            text = "изменено",
                            color = LorroliaColors.TextDisabled,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // A blank timeText is left out instead of drawing an empty label.
                    if (message.timeText.isNotBlank()) {
                        Text(
                            text = message.timeText,
                            color = LorroliaColors.TextDisabled,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The delivery icon is shown only for outgoing messages that have a state.
                    // Delivered and Read share the double-check icon and differ only in tint.
                    if (isOutgoing && message.deliveryState != null) {
                        val (icon, tint) = when (message.deliveryState) {
                            DmDeliveryState.Pending ->
                                Icons.Filled.Schedule to LorroliaColors.TextDisabled
                            DmDeliveryState.Sent ->
                                Icons.Filled.Done to LorroliaColors.TextDisabled
                            DmDeliveryState.Delivered ->
                                Icons.Filled.DoneAll to LorroliaColors.TextSecondary
                            DmDeliveryState.Read ->
                                Icons.Filled.DoneAll to LorroliaColors.PrimaryBright
                            DmDeliveryState.Failed ->
                                Icons.Filled.ErrorOutline to LorroliaColors.Error
                        }
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.padding(start = 2.dp),
                            tint = tint,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the same lock text as the EncryptedUnavailable branch, but on its own outside a bubble. It
 * is wrapped in a Box so the caller's modifier controls placement and size.
 */
@Composable
fun DmEncryptedPlaceholder(modifier: Modifier = Modifier) {
    Box(modifier = modifier) {
        Text(
            text = "🔒 Зашифрованное сообщение",
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
