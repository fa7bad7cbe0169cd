package ru.lorrolia.app.data.auth

import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response

/** Запрашивает текущего пользователя; null — если сервер не ответил за 6 секунд. */
suspend fun AuthRepository.fetchMe(): Response<MeResponse>? = withTimeoutOrNull(6_000) {
    // A timeout gives null, unlike a non-success Response from the server.
    api.me()
}
