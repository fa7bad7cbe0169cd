/*
 * Renders a text message body in one of three ways, and loads personal stickers and GIFs.
 * MessageTextOrMedia checks for a media token first, then for a short emoji-only text, and
 * otherwise builds an AnnotatedString through markupToAnnotated. That string carries style spans
 * plus "url" and "spoiler" annotations, which detectLinkTap reads together with the latest text
 * layout. MediaTokenView loads the bytes in produceState and hands them to decodeShown on the IO
 * dispatcher. The resulting Shown value picks a spinner, a fallback label, an ImageView or
 * LoopingVideo.
 */
package ru.lorrolia.app.feature.messages

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.view.TextureView
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.text.MessageTokens

/**
 * The body of a text message: a sticker or GIF token is drawn as its media, 1 to 3 emoji alone
 * are drawn large, and any other text is drawn with its markup, tappable links and spoilers.
 */
@Composable
fun MessageTextOrMedia(text: String, modifier: Modifier = Modifier) {
    // The media check runs first, so a token text never reaches the emoji or markup paths.
    val media = MessageTokens.media(text)
    if (media != null) {
        MediaTokenView(media, modifier.size(160.dp))
        return
    }
    // A count of 1 gives 48 sp and any larger count gives 36 sp. The text is trimmed so
    // surrounding whitespace does not widen the bubble.
    val bigEmoji = MessageTokens.bigEmojiCount(text)
    if (bigEmoji > 0) {
        // One emoji is the largest; three still fit a line.
        Text(text = text.trim(), modifier = modifier, fontSize = if (bigEmoji == 1) 48.sp else 36.sp)
        return
    }
    val context = LocalContext.current
    // Keyed on text, so a new text starts with its spoilers hidden. One boolean serves every
    // spoiler in the text, so they all reveal together.
    val revealed = remember(text) { mutableStateOf(false) }
    // The gesture code receives this holder, not a captured value, so it always sees the layout
    // from the most recent onTextLayout.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Rebuilt whenever the text or the reveal flag changes, so revealing a spoiler only restyles
    // its spans.
    val annotated = remember(text, revealed.value) { markupToAnnotated(text, revealed.value) }
    Text(
        text = annotated,
        color = LorroliaColors.TextPrimary,
        style = MaterialTheme.typography.bodyLarge,
        onTextLayout = { layout.value = it },
        modifier = modifier.pointerInput(annotated) {
            // awaitEachGesture runs detectLinkTap once per gesture and starts again after all
            // pointers are lifted.
            awaitEachGesture { detectLinkTap(annotated, layout, context, revealed) }
        },
    )
}

/** Markup spans become styles; links get a "url" annotation and spoilers a "spoiler" one. */
private fun markupToAnnotated(text: String, revealed: Boolean): AnnotatedString {
    // Span offsets from parse index into plain, the text with its markup removed, and that is the
    // only string appended.
    val (plain, spans) = MessageMarkup.parse(text)
    return buildAnnotatedString {
        append(plain)
        spans.forEach { span ->
            val style = when (span.style) {
                MessageMarkup.Style.Bold -> SpanStyle(fontWeight = FontWeight.Bold)
                MessageMarkup.Style.Italic -> SpanStyle(fontStyle = FontStyle.Italic)
                MessageMarkup.Style.Strike -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                // A hidden spoiler is painted over in its own text colour.
                MessageMarkup.Style.Spoiler ->
                    if (revealed) SpanStyle(background = LorroliaColors.Glass)
                    else SpanStyle(color = LorroliaColors.TextSecondary, background = LorroliaColors.TextSecondary)
            }
            // span.end is used as the exclusive end of the styled range.
            addStyle(style, span.start, span.end)
            if (span.style == MessageMarkup.Style.Spoiler) {
                // The annotation value is empty; the tag and its range alone mark the spoiler.
                addStringAnnotation("spoiler", "", span.start, span.end)
            }
        }
        // URL ranges are inclusive IntRanges over plain, hence the +1 for AnnotatedString's
        // exclusive end. For example, a URL at 4..22 is styled from 4 up to 23, and its annotation
        // holds plain.substring(4, 23), 19 characters.
        MessageMarkup.urls(plain).forEach { range ->
            addStyle(
                SpanStyle(color = LorroliaColors.PrimaryBright, textDecoration = TextDecoration.Underline),
                range.first,
                range.last + 1,
            )
            addStringAnnotation("url", plain.substring(range.first, range.last + 1), range.first, range.last + 1)
        }
    }
}

/**
 * A personal sticker or GIF, loaded from `/stickers/file/<id>` or `/gifs/file/<id>`. Pictures
 * (animated ones too) are drawn by an ImageView, video GIFs loop muted.
 */
@Composable
internal fun MediaTokenView(media: MessageTokens.Media, modifier: Modifier = Modifier, isOutgoing: Boolean = false) {
    val app = LocalContext.current.applicationContext as LorroliaApplication
    // Keyed on media, so a different token restarts from Loading. The loading coroutine is
    // cancelled when the view leaves composition.
    val shown by produceState<Shown>(Shown.Loading, media) {
        val loaded = PersonalMediaFiles.load(app, PersonalMediaFiles.url(media))
        value = if (loaded == null) {
            Shown.Failed
        } else {
            // File writing and decoding run off the main thread. runCatching turns any exception
            // they throw into Failed, so the box shows the label instead of crashing.
            withContext(Dispatchers.IO) { runCatching { decodeShown(app, media, loaded) }.getOrDefault(Shown.Failed) }
        }
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (isOutgoing) LorroliaColors.Glass else LorroliaColors.SurfaceElevated),
        contentAlignment = Alignment.Center,
    ) {
        // Binding s as a val lets the Picture and Video branches, and the update lambda, use their
        // fields through a smart cast.
        when (val s = shown) {
            Shown.Loading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Shown.Failed -> Text(
                text = if (media.kind == MessageTokens.Kind.Sticker) "Стикер" else "GIF",
                color = LorroliaColors.TextSecondary,
            )
            is Shown.Picture -> AndroidView(
                factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
                update = { view ->
                    view.setImageDrawable(s.drawable)
                    (s.drawable as? Animatable)?.start()
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(s.ratio),
            )
            is Shown.Video -> LoopingVideo(s.file, Modifier.fillMaxWidth().aspectRatio(s.ratio))
        }
    }
}

/**
 * Plays one local file muted and looping. The ExoPlayer is remembered per file so recomposition
 * does not rebuild it. It is released when the file changes or the view leaves composition.
 */
@Composable
private fun LoopingVideo(file: File, modifier: Modifier) {
    val context = LocalContext.current
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on player, so moving to a new file releases the old player before the new one is used.
    DisposableEffect(player) { onDispose { player.release() } }
    // update attaches the player to the TextureView on every update; widthIn caps the video at 240
    // dp wide.
    AndroidView(
        factory = { ctx -> TextureView(ctx) },
        update = { view -> player.setVideoTextureView(view) },
        modifier = modifier.widthIn(max = 240.dp),
    )
}

/** Video bytes are written to the cache so the player can read them; pictures decode in memory. */
private fun decodeShown(app: LorroliaApplication, media: MessageTokens.Media, loaded: PersonalMediaFiles.Loaded): Shown {
    if (loaded.mime.startsWith("video/")) {
        val dir = File(app.cacheDir, "personal_media").apply { mkdirs() }
        // The file name comes from kind and id, for example "sticker_42.mp4" for sticker id 42, so
        // the same token reuses the same cache file.
        val file = File(dir, "${media.kind.name.lowercase()}_${media.id}.mp4")
        // An existing file whose length equals the loaded byte count is reused without being
        // written again.
        if (!file.isFile || file.length() != loaded.bytes.size.toLong()) file.writeBytes(loaded.bytes)
        val retriever = MediaMetadataRetriever()
        // The aspect ratio comes from the metadata width and height, for example 480 × 270 gives
        // about 1.78. A missing, unparsable or zero value gives 1.
        val ratio = try {
            retriever.setDataSource(file.absolutePath)
            val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toFloatOrNull()
            val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toFloatOrNull()
            if (w != null && h != null && w > 0f && h > 0f) w / h else 1f
        } finally {
            // The retriever is released in finally even if setDataSource throws; that exception
            // then reaches runCatching in MediaTokenView and becomes Failed.
            retriever.release()
        }
        return Shown.Video(file, ratio)
    }
    // From API 28, ImageDecoder can return animated drawables. Older devices decode a single
    // static bitmap, and an undecodable image gives Failed.
    val drawable: Drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(loaded.bytes)))
    } else {
        val bitmap = BitmapFactory.decodeByteArray(loaded.bytes, 0, loaded.bytes.size) ?: return Shown.Failed
        BitmapDrawable(app.resources, bitmap)
    }
    val w = drawable.intrinsicWidth
    val h = drawable.intrinsicHeight
    // The ratio uses the intrinsic size, for example 512 × 256 gives 2.0. A drawable with no
    // intrinsic size (−1) gets 1.
    return Shown.Picture(drawable, if (w > 0 && h > 0) w.toFloat() / h else 1f)
}
