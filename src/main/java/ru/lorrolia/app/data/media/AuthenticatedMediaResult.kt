package ru.lorrolia.app.data.media

import java.io.File

/**
 * Outcome of ensureFile; only Ok carries a file, and failures carry no details.
 */
sealed interface AuthenticatedMediaResult {
    data class Ok(val file: File) : AuthenticatedMediaResult
    data object Unauthorized : AuthenticatedMediaResult
    data object NotFound : AuthenticatedMediaResult
    /** Некорректный ключ, ответ без тела или пустой файл после загрузки. */
    data object Invalid : AuthenticatedMediaResult
    data object Forbidden : AuthenticatedMediaResult
    data object NetworkError : AuthenticatedMediaResult
}
