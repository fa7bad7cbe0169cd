/*
 * Builds one gift row for the Sparks screens from a server JSON object, filling defaults for
 * missing text and turning absent or non-positive numbers into null.
 */
package ru.lorrolia.app.feature.sparks

import org.json.JSONObject
import ru.lorrolia.app.core.network.str

data class SparksGiftUi(
    val rowId: String?,
    val giftId: String,
    val name: String,
    val icon: String,
    val rarity: String,
    val serial: Int?,
    val limit: Int?,
    val message: String,
    val fromName: String? = null,
    val sourceLabel: String? = null,
    val hidden: Boolean = false,
    val voicePath: String? = null,
    val voiceMs: Int? = null,
) {
    companion object {
        fun from(o: JSONObject): SparksGiftUi {
            // A voice URL is kept only when it starts with /sparks/gifts/; any other value, or no
            // voice object, leaves voicePath null.
            val rawVoice = o.optJSONObject("voice")
                ?.optString("url")
                ?.takeIf { it.startsWith("/sparks/gifts/") }
            return SparksGiftUi(
                rowId = o.str("id"),
                giftId = o.optString("giftId"),
                name = o.optString("name", "Подарок"),
                icon = o.optString("icon", "\uD83C\uDF81"),
                rarity = o.optString("rarity", "common"),
                serial = o.optInt("serial").takeIf { it > 0 },
                limit = o.optInt("limit").takeIf { it > 0 },
                message = o.optString("message"),
                fromName = o.optJSONObject("from")?.str("name")
                    ?: if (o.optBoolean("anonymous")) "\u0410\u043d\u043e\u043d\u0438\u043c\u043d\u043e" else null,
                sourceLabel = o.str("sourceLabel"),
                hidden = o.optBoolean("hidden"),
                voicePath = rawVoice,
                voiceMs = o.optJSONObject("voice")?.optInt("durationMs")?.takeIf { it > 0 },
            )
        }
    }
}
