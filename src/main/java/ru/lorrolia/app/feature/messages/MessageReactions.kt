package ru.lorrolia.app.feature.messages

import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.json.JSONArray

import ru.lorrolia.app.R
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str

/**
 * Набор реакций с картинками, разбор реакций сообщения и разрешённые реакции канала
 * (с кешем на жизнь процесса).
 */
object MessageReactions {
  /** Метка в кеше: в канале разрешены все реакции. */
  private const val ALL_ALLOWED = "*"

  /** Реакция, которая ставится двойным нажатием. */
  const val DOUBLE_TAP = "❤️"

  /** Картинка для каждой реакции; порядок вставки сохраняется. */
  val PICTURES: Map<String, Int> = linkedMapOf(
    "👍" to R.drawable.reaction_like,
    "❤️" to R.drawable.reaction_heart,
    "🔥" to R.drawable.reaction_fire,
    "😂" to R.drawable.reaction_laugh,
    "🎉" to R.drawable.reaction_party,
    "🙏" to R.drawable.reaction_thanks,
    "😮" to R.drawable.reaction_wow,
    "🤔" to R.drawable.reaction_think,
    "👀" to R.drawable.reaction_eyes,
    "🫡" to R.drawable.reaction_salute,
    "👎" to R.drawable.reaction_dislike,
    "😢" to R.drawable.reaction_sad,
    "😡" to R.drawable.reaction_angry,
    "🤮" to R.drawable.reaction_gross,
    "💩" to R.drawable.reaction_poop,
    "🤡" to R.drawable.reaction_clown,
    "💯" to R.drawable.reaction_hundred,
    "🤝" to R.drawable.reaction_deal,
    "⚡" to R.drawable.reaction_bolt,
    "👑" to R.drawable.reaction_crown,
    "💎" to R.drawable.reaction_gem,
    "🚀" to R.drawable.reaction_rocket,
    "💀" to R.drawable.reaction_skull,
    "🗿" to R.drawable.reaction_moai,
  )

  /** Все реакции, для которых есть картинка. */
  val ALL: List<String> = PICTURES.keys.toList()

  /** Быстрые реакции. */
  val QUICK: List<String> = listOf("👍", "❤️", "🔥", "😂", "😮", "😢", "👎", "🤔")

  /** Реакции из JSON; записи без эмодзи или с ошибкой пропускаются, `count` по умолчанию 1. */
  fun fromJson(element: JsonElement?): List<MessageReactionUi> =
    (element as? JsonArray)?.mapNotNull { runCatching {
      // jsonObject throws on a non-object entry; runCatching turns that into a skipped entry
      // instead of failing the whole list.
      val obj = it.jsonObject
      // A missing or JSON-null emoji drops the entry.
      val emoji = obj["emoji"]?.jsonPrimitive?.contentOrNull ?: return@runCatching null
      // A missing or non-integer count falls back to 1.
      MessageReactionUi(emoji, obj["count"]?.jsonPrimitive?.intOrNull ?: 1)
    }.getOrNull() } ?: emptyList()

  /** То же — из сокетного массива. */
  fun fromSocket(array: JSONArray?): List<MessageReactionUi> =
    array.objects().mapNotNull { obj ->
      MessageReactionUi(obj.str("emoji") ?: return@mapNotNull null, obj.optInt("count", 1))
    }

  // Разрешённые реакции по пути настроек канала; [ALL_ALLOWED] — разрешены все.
  private val allowedCache = ConcurrentHashMap<String, List<String>>()

  /** Разрешённые эмодзи канала из поля `allowed`; `null` — разрешены все или запрос не удался. */
  suspend fun allowedFor(rest: LorroliaRest?, settingsPath: String?): List<String>? {
    // With no client or no settings path, every reaction is treated as allowed.
    rest ?: return null
    settingsPath ?: return null
    // The "*" marker comes back as null, so "all allowed" is cached without being mistaken for a
    // cache miss.
    allowedCache[settingsPath]?.let { return it.takeUnless { list -> list == listOf(ALL_ALLOWED) } }
    val r = rest.get(settingsPath)
    // A failed request is not cached, so the next call tries again.
    if (!r.ok) return null
    val list = r.json?.optJSONArray("allowed")?.let { array ->
      (0 until array.length()).map { array.optString(it) }
    }
    // ConcurrentHashMap rejects null values, so an absent "allowed" field is stored as the "*"
    // marker.
    allowedCache[settingsPath] = list ?: listOf(ALL_ALLOWED)
    return list
  }

  /** Сбросить кеш канала. */
  fun forget(settingsPath: String) {
    // The next allowedFor call for this path fetches the settings again.
    allowedCache.remove(settingsPath)
  }

  /** Можно ли поставить [emoji] в канале с набором [allowed] (null — разрешены все). */
  fun allowed(emoji: String, allowed: List<String>?): Boolean =
    allowed == null || allowed.any { it.replace("\uFE0F", "") == emoji.replace("\uFE0F", "") }

  /** Картинка для [emoji] — точное совпадение, а при неудаче без учёта U+FE0F. */
  fun picture(emoji: String): Int? = PICTURES[emoji]
    ?: PICTURES.entries.firstOrNull { it.key.replace("\uFE0F", "") == emoji.replace("\uFE0F", "") }?.value
}
