/*
 * Returns fixed Russian user messages for session-creation failures: one function per failure
 * kind, plus a status-based lookup for HTTP errors.
 */
package ru.lorrolia.app.data.e2ee

/** User-facing Russian copy for create-session outcomes. */
object HistoryTransferCreateUiCopy {
    /**
     * Exact statuses match first; any 5xx gives one server message, and anything else (e.g. 403)
     * falls through to the generic retry text.
     */
    fun messageForHttp(httpStatus: Int): String = when (httpStatus) {
        400 -> "Сервер отклонил параметры переноса"
        401 -> "Сессия авторизации недействительна"
        404 -> "Сервис переноса истории недоступен на сервере"
        429 -> "Слишком много попыток. Повторите позже"
        in 500..599 -> "Ошибка сервера"
        else -> "Не удалось создать сеанс. Проверьте сеть и повторите."
    }

    fun messageForNetwork(): String = "Нет соединения"

    fun messageForTimeout(): String = "Сервер не ответил вовремя"

    /**
     * Same text as the 401 branch of `messageForHttp`.
     */
    fun messageForUnauthorized(): String = "Сессия авторизации недействительна"

    fun messageForTooMany(): String = "Слишком много попыток. Повторите позже"
}
