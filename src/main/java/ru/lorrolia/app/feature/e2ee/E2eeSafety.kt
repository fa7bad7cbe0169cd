package ru.lorrolia.app.feature.e2ee

import android.content.Context
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.urlPart
import java.security.MessageDigest

/**
 * Safety-код для сверки ключей устройств участников "наружным" каналом.
 * Ключи берутся из `GET users/{id}/e2ee/devices`.
 */
object E2eeSafety {

  private const val PREFS = "lorrolia_e2ee_safety"

  /**
   * Публичные identity-ключи устройств пользователя (null — запрос не удался;
   * пустой список — устройств не видно).
   */
  suspend fun devices(rest: LorroliaRest, userId: String): List<String>? {
    val response = rest.get("users/${userId.urlPart()}/e2ee/devices")
    if (!response.ok) return null
    val rows = response.json?.optJSONArray("devices").objects()
    return rows.mapNotNull {
      it.optString("identityPublicKey").trim().takeIf { key -> key.isNotEmpty() }
    }
  }

  /**
   * Часть кода для ОДНОЙ стороны: 1024 раунда SHA-256, затем шесть групп
   * по пять цифр из последовательных 5-байтовых блоков.
   */
  fun partFor(userId: String, keys: List<String>): List<String> {
    val digest = MessageDigest.getInstance("SHA-256")
    // Keys are deduplicated and sorted, so server order and repeats don't change the code. The
    // userId ties the key set to one person.
    val payload = "lorrolia-safety-v1|$userId|" + keys.distinct().sorted().joinToString(",")
    var chain = payload.toByteArray(Charsets.UTF_8)
    // digest() resets the MessageDigest after each call, so one instance can be reused for every
    // round.
    repeat(1024) { chain = digest.digest(chain) }
    return List(6) { word ->
      var value = 0L
      // Five bytes, up to 2^40-1, fit in a Long, and `and 0xff` reads each byte as unsigned. For
      // example, 00 00 00 01 00 gives 256, shown as "00256". Six groups use 30 of the 32 digest
      // bytes.
      repeat(5) { value = value * 256L + (chain[word * 5 + it].toInt() and 0xff) }
      (value % 100_000L).toString().padStart(5, '0')
    }
  }

  /**
   * Полный код из частей двух участников — детерминированно на обоих
   * устройствах (стороны сортируются по userId).
   */
  fun code(myId: String, myKeys: List<String>, peerId: String, peerKeys: List<String>): List<String> {
    val mine = partFor(myId, myKeys)
    val theirs = partFor(peerId, peerKeys)
    // Ordering by userId gives both devices the same twelve groups whichever side computes them.
    return if (myId < peerId) mine + theirs else theirs + mine
  }

  // Ключ — по паре участников (self+peer), без conversationId, чтобы снимок
  // действовал на все чаты с этим человеком.
  private fun key(context: Context, peerId: String): String {
    val self = (context.applicationContext as? LorroliaApplication)?.signedInUserId ?: ""
    return "peer:$self:$peerId"
  }

  /** Последний одобренный снимок safety с этим участником (любой его чат). */
  fun seen(context: Context, peerId: String): List<String>? {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(context, peerId), null)
      ?: return null
    // Unparseable stored JSON returns null, the same as having no snapshot.
    return runCatching {
      val array = org.json.JSONArray(raw)
      List(array.length()) { index -> array.getString(index) }
    }.getOrNull()
  }

  /**
   * Keys are stored deduplicated and sorted, just as partFor normalizes them.
   */
  fun remember(context: Context, peerId: String, keys: List<String>) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(key(context, peerId), org.json.JSONArray(keys.distinct().sorted()).toString())
      .apply()
  }
}
