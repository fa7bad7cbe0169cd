package ru.lorrolia.app.feature.messages

import android.util.LruCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.text.MessageTokens
import ru.lorrolia.app.core.network.LorroliaNetworkConfig

/**
 * Личные стикеры и GIF по ссылкам `/stickers/file/<id>` и `/gifs/file/<id>`
 * с кешем в памяти на жизнь процесса.
 */
object PersonalMediaFiles {
  /** Скачанное: байты и content-type. */
  class Loaded(val mime: String, val bytes: ByteArray)

  /**
   * The size is in bytes because sizeOf returns the byte count: 12 * 1024 * 1024 = 12,582,912. An
   * entry larger than that is not kept.
   */
  private val cache = object : LruCache<String, Loaded>(12 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Loaded): Int = value.bytes.size
  }

  /** Ссылка на файл медиа из сообщения. */
  fun url(media: MessageTokens.Media): String = url(media.kind, media.id)

  /** Ссылка на файл по виду и id. */
  fun url(kind: MessageTokens.Kind, id: String): String {
    val resource = if (kind == MessageTokens.Kind.Sticker) "stickers" else "gifs"
    // trimEnd keeps exactly one slash between the base and the resource.
    return "${LorroliaNetworkConfig.url("https://app.example/").trimEnd('/')}/$resource/file/$id"
  }

  /** Байты из сети на IO; при ошибке или неуспешном ответе — `null`. */
  suspend fun load(app: LorroliaApplication, url: String): Loaded? {
    // A cache hit returns without switching to IO.
    cache[url]?.let { return it }
    return withContext(Dispatchers.IO) {
      runCatching {
        val request = Request.Builder().url(url).build()
        // use closes the response on every path, including the early null returns.
        app.authenticatedOkHttp.newCall(request).execute().use { response ->
          if (!response.isSuccessful) return@use null
          val body = response.body ?: return@use null
          val type = body.contentType()
          // Without a Content-Type header, the bytes are treated as PNG.
          val mime = if (type != null) "${type.type}/${type.subtype}" else "image/png"
          // Only successful bodies are cached; failures are retried on the next call.
          Loaded(mime, body.bytes()).also { cache.put(url, it) }
        }
      }.getOrNull()
    }
  }
}
