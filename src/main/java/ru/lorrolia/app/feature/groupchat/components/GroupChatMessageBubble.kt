/*
 * Renders one group chat message as a Compose bubble, either as a centered system pill or as a
 * sender-aligned bubble whose background, padding and width depend on the content.
 * GroupChatMessageBubble picks the layout and sends content to invite or text rendering, to
 * GroupMediaContent, or to fallback labels. GroupMediaContent puts photos into a wrapping grid of
 * GroupPhotoPreview tiles loaded through Coil, then draws the other items as info cards, music
 * cards or a GroupVoiceMessagePlayer. The only state held here is each photo's remembered aspect
 * ratio; voice playback state comes in from the caller, and every user action goes back out
 * through the callbacks.
 */
package ru.lorrolia.app.feature.groupchat.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.core.text.MessagePreview
import ru.lorrolia.app.core.text.MessageTokens
import ru.lorrolia.app.data.voice.formatVoiceDuration
import ru.lorrolia.app.feature.dm.DmBubbleImageLayout
import ru.lorrolia.app.feature.dm.components.VoiceWaveformCanvas
import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupMediaUiItem
import ru.lorrolia.app.feature.groupchat.GroupMessageContent
import ru.lorrolia.app.feature.groupchat.GroupMessageDirection
import ru.lorrolia.app.feature.groupchat.GroupReceiptState
import ru.lorrolia.app.feature.groupchat.GroupReplyUi
import ru.lorrolia.app.feature.groupchat.GroupVoicePlaybackUi
import ru.lorrolia.app.feature.messages.InviteCard
import ru.lorrolia.app.feature.messages.InviteMessages
import ru.lorrolia.app.feature.messages.MessageReactionsRow
import ru.lorrolia.app.feature.messages.MessageTextOrMedia
import ru.lorrolia.app.feature.music.ChatMusicCard
import ru.lorrolia.app.feature.people.NameBadges
import ru.lorrolia.app.feature.sparks.SparksName

/**
 * compactTop cuts the top gap from 8dp to 2dp and, for incoming messages, moves the time from the
 * author header to the footer. highlighted swaps the bubble fill for translucent primary. Every
 * callback defaults to a no-op.
 */
@Composable
fun GroupChatMessageBubble(
    message: GroupChatMessageUiModel,
    imageLoader: ImageLoader,
    compactTop: Boolean,
    highlighted: Boolean = false,
    voicePlayback: GroupVoicePlaybackUi? = null,
    onVoicePlayPause: (storageKey: String?, durationMs: Long?) -> Unit = { _, _ -> },
    onVoiceSeek: (storageKey: String?, fraction: Float) -> Unit = { _, _ -> },
    onOpenImage: (messageId: String, storageKey: String) -> Unit = { _, _ -> },
    onJumpToReply: (GroupChatMessageUiModel) -> Unit = {},
    onReply: (GroupChatMessageUiModel) -> Unit = {},
    onToggleReaction: (emoji: String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Either the isSystem flag or a System content variant leads to the centered pill, so a
    // message marked isSystem is never drawn as a normal bubble whatever its content.
    if (message.isSystem || message.content is GroupMessageContent.System) {
        // When isSystem is set but the content is not System, there is no body text, so the pill
        // shows timeText instead.
        val text = (message.content as? GroupMessageContent.System)?.text ?: message.timeText
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(top = if (compactTop) 2.dp else 8.dp)
                .testTag("gc_message_${message.id}"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                modifier = Modifier
                    .background(LorroliaColors.SurfaceElevated, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The early return means system pills get no reply preview, reactions row, footer time or
        // receipt.
        return
    }

    // out drives right alignment, the outgoing bubble color, the hidden author header and the
    // footer that carries the receipt icon.
    val out = message.direction is GroupMessageDirection.Outgoing
    // Bubble width is capped at 80% of the screen width, e.g. a 400dp-wide screen gives a 320dp
    // maximum.
    val maxBubbleWidth = (LocalConfiguration.current.screenWidthDp.dp) * 0.8f
    val textBody = (message.content as? GroupMessageContent.Text)?.text
    // Only Text content can be media-only: for any other content textBody is null, the let is
    // skipped and null == true gives false. A body counts if it is an invite, holds a media token
    // or has at least one big emoji.
    val isMediaOnly = textBody?.let { body ->
        InviteMessages.isInvite(body) ||
            MessageTokens.media(body) != null ||
            MessageTokens.bigEmojiCount(body) > 0
    } == true
    // Branch order matters: isMediaOnly is checked first, so a highlighted invite or big-emoji
    // message gets no highlight fill.
    val bubbleModifier = when {
        // Invites, media tokens and big emoji render without the bubble background.
        isMediaOnly -> Modifier
        highlighted -> Modifier.background(
            LorroliaColors.Primary.copy(alpha = 0.38f),
            RoundedCornerShape(20.dp),
        )
        out -> Modifier.background(LorroliaColors.OutgoingBubble, RoundedCornerShape(20.dp))
        else -> Modifier.background(LorroliaColors.SurfaceElevated, RoundedCornerShape(20.dp))
    }
    // The isNotEmpty check is needed because all() on an empty list is true, so an empty item list
    // would otherwise count as photo-only. Any non-blank caption or a single non-photo item makes
    // this false.
    val photoOnlyMedia = (message.content as? GroupMessageContent.Media)?.let { m ->
        m.caption.isNullOrBlank() && m.items.isNotEmpty() &&
            m.items.all { it is GroupMediaUiItem.Photo }
    } == true

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = if (compactTop) 2.dp else 8.dp)
            .combinedClickable(
                onLongClick = { onReply(message) },
                onDoubleClick = { onToggleReaction("❤️") },
                onClick = {},
            )
            .testTag("gc_message_${message.id}"),
        horizontalArrangement = if (out) Arrangement.End else Arrangement.Start,
    ) {
        // For photo-only content wrapContentWidth lets the bubble shrink to the photos instead of
        // spreading out to the width cap.
        Column(
            modifier = Modifier
                .widthIn(max = maxBubbleWidth)
                .then(if (photoOnlyMedia) Modifier.wrapContentWidth() else Modifier)
                .then(bubbleModifier)
                .padding(
                    horizontal = when {
                        // The two flags never hold together: isMediaOnly needs Text content and
                        // photoOnlyMedia needs Media content. Media-only gets no padding,
                        // photo-only a thin 4dp frame, and everything else 12dp by 8dp.
                        isMediaOnly -> 0.dp
                        photoOnlyMedia -> 4.dp
                        else -> 12.dp
                    },
                    vertical = when {
                        isMediaOnly -> 0.dp
                        photoOnlyMedia -> 4.dp
                        else -> 8.dp
                    },
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Имя автора показываем только для входящих сообщений и только
            // при `compactTop == false`. Цвет — LorroliaColors.PrimaryBright.
            if (!out && !compactTop) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f, fill = false) lets a long name shrink and give room to the badge
                    // and time without stretching a short name across the row.
                    SparksName(
                        userId = message.senderId,
                        name = message.senderLabel,
                        modifier = Modifier.weight(1f, fill = false),
                        color = LorroliaColors.PrimaryBright,
                        fontSize = MaterialTheme.typography.labelMedium.fontSize,
                        fontWeight = MaterialTheme.typography.labelMedium.fontWeight ?: FontWeight.SemiBold,
                    )
                    if (message.senderIsPremium) {
                        NameBadges.Show(userId = message.senderId, size = 14.dp)
                    }
                    // For incoming messages the time sits in the header only when compactTop is
                    // false, and in the footer only when it is true, so it shows up at most once.
                    if (message.timeText.isNotBlank()) {
                        Text(
                            text = "· ${message.timeText}",
                            color = LorroliaColors.PrimaryBright,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            // The reply preview sits above the content. Tapping it passes the whole current
            // message, not the quoted one, to onJumpToReply.
            message.reply?.let { reply ->
                GroupReplyPreview(reply, onClick = { onJumpToReply(message) })
            }
            when (val c = message.content) {
                is GroupMessageContent.Text -> {
                    // This uses the same invite check as isMediaOnly, so invite cards are always
                    // drawn without the bubble fill.
                    if (InviteMessages.isInvite(c.text)) {
                        InviteCard(text = c.text)
                    } else {
                        MessageTextOrMedia(text = c.text)
                    }
                }
                is GroupMessageContent.Media -> {
                    // The photo-only flag is passed down so the media column can wrap its width to
                    // match the bubble.
                    GroupMediaContent(
                        items = c.items,
                        caption = c.caption,
                        imageLoader = imageLoader,
                        voicePlayback = voicePlayback,
                        onVoicePlayPause = onVoicePlayPause,
                        onVoiceSeek = onVoiceSeek,
                        onOpenPhoto = { key -> onOpenImage(message.id, key) },
                        photoOnlyBubble = photoOnlyMedia,
                    )
                }
                is GroupMessageContent.PollFallback -> Text(
                    text = c.label,
                    color = LorroliaColors.TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                is GroupMessageContent.ForwardFallback -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A forwarded fallback shows its label in the accent color, with the forwarded
                    // body below it only when that body is non-null and not blank.
                    Text(
                        text = c.label,
                        color = LorroliaColors.PrimaryBright,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    c.bodyText?.takeIf { it.isNotBlank() }?.let { body ->
                        Text(
                            text = body,
                            color = LorroliaColors.TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Unsupported is matched as a single object, not with is, and shows a fixed grey
                // label.
                GroupMessageContent.Unsupported -> Text(
                    text = "Неподдерживаемый тип сообщения",
                    color = LorroliaColors.TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                is GroupMessageContent.System -> Unit
            }
            // Reactions are drawn under the content for every non-system bubble, and the same
            // toggle callback is reused.
            MessageReactionsRow(
                reactions = message.reactions,
                myReaction = message.myReaction,
                onToggleReaction = onToggleReaction,
            )
            // Photo-only bubbles skip the whole footer, so an outgoing photo bubble shows neither
            // its time nor its receipt, and an incoming compact one shows no time.
            if (!photoOnlyMedia) {
                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (out) {
                        if (message.timeText.isNotBlank()) {
                            Text(
                                text = message.timeText,
                                color = LorroliaColors.TextDisabled,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // A null receipt draws no icon. Sent shows one grey check, Delivered two
                        // secondary checks, and ReadAll two checks in the accent color.
                        message.receipt?.let { r ->
                            val (icon, tint) = when (r) {
                                GroupReceiptState.Sent -> Icons.Filled.Done to LorroliaColors.TextDisabled
                                GroupReceiptState.Delivered -> Icons.Filled.DoneAll to LorroliaColors.TextSecondary
                                GroupReceiptState.ReadAll -> Icons.Filled.DoneAll to LorroliaColors.PrimaryBright
                            }
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .size(14.dp),
                                tint = tint,
                            )
                        }
                    } else if (compactTop && message.timeText.isNotBlank()) {
                        Text(
                            text = message.timeText,
                            color = LorroliaColors.TextDisabled,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun GroupReplyPreview(
    reply: GroupReplyUi,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before background and clickable, so both the fill and the tap ripple keep the
    // 10dp rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(LorroliaColors.Glass)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(
            text = reply.senderName,
            color = LorroliaColors.PrimaryBright,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The quoted text passes through MessagePreview.plain and is cut to two lines with an
        // ellipsis; the sender name is cut to one.
        Text(
            text = MessagePreview.plain(reply.previewText),
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Lays out photos first, then the remaining items in their original order, then the caption,
 * whatever order the items list uses.
 */
@Composable
private fun GroupMediaContent(
    items: List<GroupMediaUiItem>,
    caption: String?,
    imageLoader: ImageLoader,
    voicePlayback: GroupVoicePlaybackUi?,
    onVoicePlayPause: (storageKey: String?, durationMs: Long?) -> Unit,
    onVoiceSeek: (storageKey: String?, fraction: Float) -> Unit,
    onOpenPhoto: (storageKey: String) -> Unit,
    photoOnlyBubble: Boolean,
    modifier: Modifier = Modifier,
) {
    val photoList = items.filterIsInstance<GroupMediaUiItem.Photo>()
    val nonPhotos = items.filter { it !is GroupMediaUiItem.Photo }
    // Each photo is capped at 72% of the screen width, e.g. 288dp on a 400dp screen, which is
    // narrower than the bubble's 80% cap.
    val maxPhotoWidth = (LocalConfiguration.current.screenWidthDp.dp) * 0.72f
    Column(
        modifier = modifier
            .then(
                if (photoOnlyBubble && nonPhotos.isEmpty()) {
                    // Width wraps only for a photo-only bubble with no other items; in every other
                    // case the column fills the bubble so cards and the voice player can stretch.
                    Modifier.wrapContentWidth()
                } else {
                    Modifier.fillMaxWidth()
                },
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (photoList.isNotEmpty()) {
            // FlowRow moves a photo to a new line when it does not fit beside the previous one,
            // with a 6dp gap both ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                photoList.forEach { p ->
                    GroupPhotoPreview(
                        storageKey = p.storageKey,
                        imageLoader = imageLoader,
                        maxWidth = maxPhotoWidth,
                        onClick = { onOpenPhoto(p.storageKey) },
                    )
                }
            }
        }
        // Photo cannot occur here because photos were filtered out above; its Unit branch only
        // keeps the when exhaustive.
        nonPhotos.forEach { item ->
            when (item) {
                is GroupMediaUiItem.Photo -> Unit
                is GroupMediaUiItem.Music -> {
                    // Без storageKey ключ карточки берётся из hashCode элемента.
                    ChatMusicCard(
                        item.storageKey ?: item.hashCode().toString(),
                        item.title ?: "Музыка",
                        item.artist,
                        item.durationMs,
                        item.storageKey,
                        null,
                        item.mime,
                        item.name,
                    )
                }
                is GroupMediaUiItem.Video -> GroupMediaInfoCard(
                    icon = { MediaIcons.Play(Modifier.size(24.dp), tint = LorroliaColors.PrimaryBright) },
                    title = item.name ?: "Видео",
                    subtitle = item.sizeLabel,
                )
                is GroupMediaUiItem.Document -> GroupMediaInfoCard(
                    icon = { MediaIcons.Document(Modifier.size(24.dp), tint = LorroliaColors.PrimaryBright) },
                    title = item.name ?: "Файл",
                    subtitle = item.sizeLabel,
                )
                is GroupMediaUiItem.Voice -> GroupVoiceMessagePlayer(
                    item = item,
                    voicePlayback = voicePlayback,
                    onPlayPause = { onVoicePlayPause(item.storageKey, item.durationMs) },
                    onSeekFraction = { f -> onVoiceSeek(item.storageKey, f) },
                )
            }
        }
        // The caption is drawn last and only when it is not blank.
        if (!caption.isNullOrBlank()) {
            Text(
                text = caption,
                color = LorroliaColors.TextPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
private fun GroupPhotoPreview(
    storageKey: String,
    imageLoader: ImageLoader,
    maxWidth: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The ratio is remembered per storageKey and starts at 4:3, so the tile has a size before the
    // image loads; a new key resets it.
    val ar = remember(storageKey) { mutableFloatStateOf(4f / 3f) }
    // The tile's width and height are worked out from the current ratio and the width cap, so
    // updating the ratio resizes the tile on recomposition.
    val (widthDp, heightDp) = DmBubbleImageLayout.computeSize(ar.floatValue, maxWidth)
    val painter = rememberAsyncImagePainter(
        model = LorroliaMediaUrl.fromStorageKey(storageKey),
        imageLoader = imageLoader,
    )
    // Collecting the painter's state flow recomposes the tile whenever loading moves to success,
    // error or another state.
    val imgState = painter.state.collectAsState().value
    Box(
        modifier = modifier
            .width(widthDp)
            .height(heightDp)
            .clip(RoundedCornerShape(14.dp))
            .background(LorroliaColors.Surface)
            .clickable(onClick = onClick)
            .testTag("gc_photo_$storageKey"),
        contentAlignment = Alignment.Center,
    ) {
        when (imgState) {
            is AsyncImagePainter.State.Success -> {
                val intrinsicSize = imgState.painter.intrinsicSize
                val w = intrinsicSize.width
                val h = intrinsicSize.height
                // Keying the effect on the pixel size writes the ratio once per distinct image
                // size, not on every recomposition; the write recomposes and resizes the tile to
                // the photo's real proportions.
                LaunchedEffect(w, h) {
                    ar.floatValue = DmBubbleImageLayout.aspectFromPx(w, h)
                }
                // Crop fills the whole tile, so any gap between the tile's ratio and the image's
                // ratio is trimmed off instead of leaving bars.
                Image(
                    painter = painter,
                    contentDescription = "Фото",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            is AsyncImagePainter.State.Loading -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = LorroliaColors.PrimaryBright,
                    strokeWidth = 2.dp,
                )
            }
            else -> {
                // Every state other than success and loading, such as empty or error, shows a
                // plain text placeholder inside the tile.
                Text("Фото", color = LorroliaColors.TextSecondary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun GroupMediaInfoCard(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Column {
                Text(
                    text = title,
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The subtitle line is left out when it is null or blank, so the card shrinks to
                // the title alone.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Голосовой пузырь для группы: waveform ([VoiceWaveformCanvas]) с кнопкой
 * play/pause и таймером справа. Таймер показывает позицию во время
 * проигрывания и длительность в покое. Тап по бару — seek к доле.
 * [voicePlayback] — состояние текущего плеера; учитывается, только если его
 * mediaId совпадает со storageKey элемента.
 */
@Composable
private fun GroupVoiceMessagePlayer(
    item: GroupMediaUiItem.Voice,
    voicePlayback: GroupVoicePlaybackUi?,
    onPlayPause: () -> Unit,
    onSeekFraction: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val mediaId = item.storageKey
    val durationMs = item.durationMs ?: 0L
    val waveform = item.waveform.orEmpty()
    // When voicePlayback is null and storageKey is null as well, this comparison is true, which is
    // why the next two lines also check voicePlayback != null before reading it.
    val active = voicePlayback?.mediaId == mediaId
    val playing = active && voicePlayback != null && voicePlayback.playing
    val positionMs = if (active && voicePlayback != null) voicePlayback.positionMs else 0L
    // Пока плеер активен на этой медиа и знает длину — берём её;
    // иначе — длительность из элемента.
    val effectiveDurationMs =
        if (active && (voicePlayback?.durationMs ?: 0L) > 0L && voicePlayback != null) {
            // The player's duration wins only while it is active on this clip and reports more
            // than zero; otherwise the item's own duration is used, and that is 0 when unknown.
            voicePlayback.durationMs
        } else {
            durationMs
        }
    // For example, a position of 15000ms in a 60000ms clip gives 0.25. The value is clamped to
    // 0..1, and a zero duration gives 0 so there is no division by zero.
    val fraction = if (effectiveDurationMs > 0L) {
        (positionMs.toFloat() / effectiveDurationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    Row(
        modifier = modifier
            // Пузырь не шире 280dp.
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LorroliaColors.Glass)
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .testTag("gc_voice_message_player"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // 48dp gives the play button a full touch target; the pause icon shows only while this
        // clip is the active one and playing.
        IconButton(
            onClick = onPlayPause,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(50))
                .testTag("gc_voice_bubble_play"),
        ) {
            Icon(
                imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Пауза" else "Воспроизвести",
                tint = LorroliaColors.PrimaryBright,
            )
        }
        // The waveform is drawn with the played fraction, and a tap on it reports a 0..1 fraction
        // back to the caller.
        VoiceWaveformCanvas(
            waveform = waveform,
            progress = fraction,
            onSeek = onSeekFraction,
            // weight(): бар занимает всю доступную ширину между play-кнопкой
            // и таймером.
            modifier = Modifier
                .weight(1f)
                .height(32.dp),
        )
        // Позиция во время проигрывания, длительность в покое.
        val timerMs = if (playing || positionMs > 0L) positionMs else effectiveDurationMs
        // A paused clip that is still active keeps showing its position, e.g. 0:12 rather than the
        // full length; once playback moves to another clip the position reads 0 and the duration
        // comes back.
        Text(
            text = formatVoiceDuration(timerMs),
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(end = 6.dp),
        )
    }
}

/** Small media glyphs used on the info cards of group media items. */
internal object MediaIcons {
    /**
     * The glyph has no content description, since the card title next to it names the item.
     */
    @Composable
    fun Play(modifier: Modifier = Modifier, tint: androidx.compose.ui.graphics.Color = LorroliaColors.TextPrimary) {
        Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, modifier = modifier, tint = tint)
    }

    @Composable
    fun Document(modifier: Modifier = Modifier, tint: androidx.compose.ui.graphics.Color = LorroliaColors.TextPrimary) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.InsertDriveFile,
            contentDescription = null,
            modifier = modifier,
            tint = tint,
        )
    }
}
