/*
 * Outcome of a LorroliaRest call, where ok means a 2xx status.
 */
package ru.lorrolia.app.core.network

import org.json.JSONObject

data class RestResult(
    val status: Int,
    val json: JSONObject?,
    val networkFailed: Boolean = false,
) {
    val ok: Boolean get() = status in 200..299

    val errorMessage: String
        get() {
            if (networkFailed) return "Нет соединения с сервером"
            val err = json?.optString("error")
            // The server's error text is shown only when it is non-blank, not the literal null and
            // has no underscore; otherwise a fixed fallback message is used.
            if (!err.isNullOrBlank() && err != "null" && !err.contains("_")) return err
            return "Не удалось выполнить действие"
        }
}
