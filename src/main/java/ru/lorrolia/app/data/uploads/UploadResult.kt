package ru.lorrolia.app.data.uploads

/**
 * Outcome of one upload POST. Unauthorized covers 401 and 403; Rejected carries the server's
 * message (or "404" / "empty").
 */
sealed interface UploadResult {
    data class Ok(val value: UploadSuccess) : UploadResult

    data object Unauthorized : UploadResult

    data object NetworkError : UploadResult

    data object InvalidResponse : UploadResult

    data class Rejected(val message: String) : UploadResult
}
