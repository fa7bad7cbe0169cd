/*
 * Holds the client side of the sparks feature: rarity and text helpers, asset URLs, a parser that
 * turns the catalog JSON into immutable data classes, and two in-memory caches. The catalog is
 * fetched through loadCatalog and kept in the catalog state flow, so later calls return the cached
 * value. Per-user looks go from the composable lookOf into requestLook, which queues ids, waits
 * briefly, fetches them in one batch and writes the results into the looks flow that lookOf
 * observes. The pending, asked and sending fields are shared across coroutines and are only
 * touched under the lock on pending.
 */
package ru.lorrolia.app.feature.sparks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import kotlin.math.abs
import ru.lorrolia.app.core.network.LorroliaNetworkConfig

/**
 * Искры: каталог подарков и украшений и украшения пользователей.
 *
 * Каталог грузят целиком и кэшируют в памяти. Разбор терпимый: ошибка
 * разбора даёт null, а неразборчивый цвет заменяется цветом по умолчанию.
 */
object Sparks {

    /** Палитра редкости. */
    val RarityCommon = Color(0xFF9FB3D9)
    val RarityRare = Color(0xFFE7B04A)
    val RarityEpic = Color(0xFFA585FF)
    val RarityLegendary = Color(0xFFFF8A4C)

    /** Цвет олика. */
    val Olik = Color(0xFFC8B8FF)

    /**
     * Any rarity other than the three listed, including null and "common", falls to the common
     * colour, so every server value maps to some colour.
     */
    fun rarityColor(rarity: String?): Color = when (rarity) {
        "legendary" -> RarityLegendary
        "epic" -> RarityEpic
        "rare" -> RarityRare
        else -> RarityCommon
    }

    fun rarityTitle(rarity: String?): String = when (rarity) {
        "legendary" -> ""
        "epic" -> ""
        "rare" -> ""
        else -> ""
    }

    /** Число со склонением слова по n. */
    fun oliki(n: Int): String {
        // The value a holds the last two digits of abs(n), so a negative n picks the same word as
        // its positive. The 11..14 check runs before the b checks: n=112 gives a=12 and takes the
        // first branch, while n=21 gives a=21 and b=1.
        val a = abs(n) % 100
        val b = a % 10
        val word = when {
            a in 11..14 -> ""
            b == 1 -> ""
            b in 2..4 -> ""
            else -> ""
        }
        return "$n $word"
    }

    /**
     * Only a positive day count is shown as a number; zero and negative counts take the other
     * branch.
     */
    fun duration(days: Int): String = when {
        days > 0 -> "$days"
        else -> ""
    }

    /**
     * Appends path to the base returned by LorroliaNetworkConfig.url, with a slash between them.
     */
    fun url(path: String) =
        LorroliaNetworkConfig.url("https://app-server.example/").trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())

    fun giftPicture(giftId: String) = url("assets/sparks/gifts/$giftId")
    fun casePicture(caseId: String) = url("assets/sparks/cases/$caseId")
    /**
     * Declared as a getter, so the URL is rebuilt on each read rather than stored.
     */
    val coinPicture get() = url("assets/sparks/olik-48.webp?v=1")

    // MARK: - Каталог

    data class Option(val days: Int, val price: Int)

    /**
     * If parseColor throws, RarityCommon is returned instead, so a bad colour string never fails
     * the catalog parse.
     */
    private fun color(hex: String?): Color = try {
        Color(android.graphics.Color.parseColor(hex ?: ""))
    } catch (_: Exception) {
        RarityCommon
    }

    /**
     * limit and premiumDays are null when missing or not positive. onSale and seasonUntil come
     * from top-level maps keyed by gift id, not from the gift object.
     */
    data class Gift(
        val id: String,
        val name: String,
        val icon: String,
        val rarity: String,
        val price: Int,
        val limit: Int?,
        val premiumOnly: Boolean,
        val premiumDays: Int?,
        val audio: String?,
        val seasonName: String?,
        val reward: String?,
        val onSale: Boolean,
        val seasonUntil: String?,
    )

    /**
     * usesGradients decides which variant list Catalog.variantsFor offers for this style.
     */
    data class Style(
        val id: String,
        val name: String,
        val hint: String,
        val usesGradients: Boolean,
        val rarity: String,
        val options: List<Option>,
    )

    data class Prefix(
        val id: String,
        val name: String,
        val rarity: String,
        val options: List<Option>,
    )

    /**
     * Plain colours store the same Color in from and to, so callers can draw both kinds as a
     * two-stop gradient.
     */
    data class Variant(val id: String, val name: String, val from: Color, val to: Color)

    /** Возможное выпадение из кейса и его шанс. */
    data class Drop(
        val kind: String,
        val id: String?,
        val days: Int?,
        val chance: Double,
        val title: String,
    )

    data class Case(
        val id: String,
        val name: String,
        val icon: String,
        val price: Int,
        val drops: List<Drop>,
    )

    data class Catalog(
        val gifts: List<Gift>,
        val styles: List<Style>,
        val prefixes: List<Prefix>,
        val colors: List<Variant>,
        val gradients: List<Variant>,
        val cases: List<Case>,
        val messageMax: Int,
    ) {
        /**
         * These lookup maps are built once, when the catalog is constructed. If two entries share
         * an id, associateBy keeps the last one.
         */
        val giftById = gifts.associateBy { it.id }
        val styleById = styles.associateBy { it.id }
        val prefixById = prefixes.associateBy { it.id }

        /**
         * A null or unknown styleId yields null rather than true, so it gets the plain colour
         * list.
         */
        fun variantsFor(styleId: String?): List<Variant> =
            if (styleById[styleId]?.usesGradients == true) gradients else colors
    }

    private fun options(arr: JSONArray?) = objects(arr).map {
        // optInt turns a missing days or price into 0.
        Option(it.optInt("days"), it.optInt("price"))
    }

    /**
     * Every field is read with opt getters, so a missing scalar takes a default instead of
     * throwing. loadCatalog still wraps this call in runCatching.
     */
    fun parseCatalog(json: JSONObject): Catalog {
        // A gift whose id is absent from onSale, or a catalog with no onSale object, counts as on
        // sale because of the true default below.
        val onSale = json.optJSONObject("onSale")
        val seasonUntil = json.optJSONObject("seasonUntil")
        val gifts = objects(json.optJSONArray("gifts")).map { o ->
            val id = o.optString("")
            Gift(
                id = id,
                name = o.optString("name"),
                icon = o.optString("icon", ""),
                rarity = o.optString("rarity", "common"),
                price = o.optInt("price"),
                limit = o.optInt("limit").takeIf { it > 0 },
                premiumOnly = o.optBoolean("premiumOnly"),
                premiumDays = o.optInt("premiumDays").takeIf { it > 0 },
                audio = str(o, "audio"),
                seasonName = o.optJSONObject("season")?.let { str(it, "name") },
                reward = str(o, "reward"),
                onSale = onSale?.optBoolean(id, true) ?: true,
                seasonUntil = seasonUntil?.let { str(it, id) },
            )
        }

        val styles = objects(json.optJSONArray("styles")).map { o ->
            Style(
                id = o.optString(""),
                name = o.optString("name"),
                hint = o.optString("hint"),
                usesGradients = o.optString("uses") == "gradients",
                rarity = o.optString("rarity", "common"),
                options = options(o.optJSONArray("options")),
            )
        }

        val prefixes = objects(json.optJSONArray("prefixes")).map { o ->
            Prefix(
                id = o.optString(""),
                name = o.optString("name"),
                rarity = o.optString("rarity", "common"),
                options = options(o.optJSONArray("options")),
            )
        }

        val colors = objects(json.optJSONArray("colors")).map { o ->
            val c = color(str(o, "value"))
            Variant(o.optString(""), o.optString("name"), c, c)
        }
        val gradients = objects(json.optJSONArray("gradients")).map { o ->
            Variant(o.optString(""), o.optString("name"), color(str(o, "from")), color(str(o, "")))
        }

        // In drops, days is null only when the key is absent, so an explicit 0 stays 0, unlike
        // limit in gifts. A missing chance becomes NaN through optDouble.
        val cases = objects(json.optJSONArray("cases")).map { o ->
            Case(
                id = o.optString(""),
                name = o.optString("name"),
                icon = o.optString("icon"),
                price = o.optInt("price"),
                drops = objects(o.optJSONArray("drops")).map { d ->
                    Drop(
                        kind = d.optString("kind"),
                        id = str(d, ""),
                        days = if (d.has("days")) d.optInt("days") else null,
                        chance = d.optDouble("chance"),
                        title = d.optString("title"),
                    )
                },
            )
        }

        // messageMax defaults to 120 when the server omits it.
        return Catalog(gifts, styles, prefixes, colors, gradients, cases, json.optInt("messageMax", 120))
    }

    // MARK: - Кэш

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Public so UI can observe the catalog; it stays null until a load succeeds.
     */
    val catalog = MutableStateFlow<Catalog?>(null)

    /** Грузит каталог, если он ещё не загружен; при ошибке возвращает null. */
    suspend fun loadCatalog(rest: LorroliaRest): Catalog? {
        catalog.value?.let { return it }
        val res = rest.get("sparks/catalog")
        // A result requires both an ok response and a JSON body, and parse exceptions become null.
        // A failed load leaves the flow unchanged, so the next call tries again.
        val parsed = res.json?.takeIf { res.ok }
            ?.let { json -> runCatching { parseCatalog(json) }.getOrNull() }
        if (parsed != null) catalog.value = parsed
        return parsed
    }

    /**
     * Fire-and-forget: the caller gets no result, and runCatching swallows any failure. Because
     * the scope uses a SupervisorJob, a failed child does not cancel it.
     */
    fun claimRewards(rest: LorroliaRest) {
        scope.launch {
            runCatching { rest.post("sparks/rewards/claim") }
        }
    }

    /** Украшения пользователя. Запрашиваются по id пачками после короткой
     *  паузы, ответ кэшируется в памяти. */
    data class Look(
        val styleId: String?,
        val variant: String?,
        val prefixId: String?,
        val prefixName: String?,
    )

    /**
     * Maps a user id to its look. A null value records a user who was fetched and has no
     * decorations.
     */
    private val looks = MutableStateFlow<Map<String, Look?>>(emptyMap())
    /**
     * Insertion order is kept, so the earliest-queued ids fill a batch first.
     */
    private val pending = LinkedHashSet<String>()
    /**
     * Ids already requested or in flight. This stops repeat fetches when many composables show the
     * same user.
     */
    private val asked = HashSet<String>()
    /**
     * Stays true from the launch of a batch coroutine until it takes its batch.
     */
    private var sending = false

    /**
     * Seeds the cache directly. It does not mark the id as asked, so lookOf may still fetch it.
     */
    fun rememberLook(userId: String, look: Look?) {
        looks.update { it + (userId to look) }
    }

    /**
     * Returns null when the object is missing or has neither a style nor a prefix.
     */
    fun parseLook(o: JSONObject?): Look? {
        val style = o?.optJSONObject("style")
        val prefix = o?.optJSONObject("prefix")
        if (style == null && prefix == null) return null
        return Look(
            styleId = style?.let { str(it, "") },
            variant = style?.let { str(it, "variant") },
            prefixId = prefix?.let { str(it, "") },
            prefixName = prefix?.let { str(it, "name") },
        )
    }

    /** Украшения пользователя по id; при первом обращении к id запрашивает их. */
    @Composable
    fun lookOf(userId: String?): Look? {
        val id = userId?.trim().orEmpty()
        // A null or blank id returns null without any request.
        if (id.isEmpty()) return null
        val rest = (LocalContext.current.applicationContext as LorroliaApplication).rest
        // The effect reruns only when id changes, and asked blocks a second request across
        // recompositions and other callers.
        LaunchedEffect(id) { requestLook(rest, id) }
        val map by looks.collectAsState()
        return map[id]
    }

    /** Наибольшее число id в одном запросе. */
    private const val BATCH = 200

    /**
     * Example: requests for a, b and then a again arrive within 150 ms. The second a is rejected
     * by asked, only the first request launches a coroutine, and after the delay that coroutine
     * takes [a, b].
     */
    private fun requestLook(rest: LorroliaRest, userId: String) {
        synchronized(pending) {
            if (!asked.add(userId)) return
            pending.add(userId)
            // While a coroutine is waiting, new ids just join pending and ride along in its batch.
            if (sending) return
            sending = true
        }
        scope.launch {
            // Короткая пауза, чтобы собрать просьбы в одну пачку.
            delay(150)
            val batch = synchronized(pending) {
                val b = pending.take(BATCH)
                pending.removeAll(b.toSet())
                // sending is cleared under the lock at the moment the batch is taken, so an id
                // queued during the network call launches a new coroutine.
                sending = false
                b
            }
            // The ids are joined with commas, and the request runs outside the lock.
            val looksJson = rest.get("sparks/looks?ids=" + batch.joinToString(",")).json
                ?.optJSONObject("looks")
            if (looksJson != null) {
                // Ids missing from the response are stored as null looks.
                val found = batch.associateWith { id -> parseLook(looksJson.optJSONObject(id)) }
                looks.update { it + found }
            } else {
                // Ответа нет: эти id можно будет запросить снова.
                synchronized(pending) {
                    // Clearing these ids from asked lets a later requestLook fetch them again.
                    asked.removeAll(batch.toSet())
                }
            }
            // Если каталог ещё не загружен, загружаем его.
            if (catalog.value == null) loadCatalog(rest)
        }
    }
}
