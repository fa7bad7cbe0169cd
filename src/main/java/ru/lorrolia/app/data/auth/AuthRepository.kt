/*
 * Runs the client side of authentication against a remote API: restoring a stored session at
 * startup, password login with an optional one-time-code step, two registration paths, password
 * recovery and logout. Most public calls catch exceptions and read HTTP status codes, returning
 * typed results (BootstrapOutcome, or AuthActionResult carrying an AuthFailure) instead of
 * throwing. Shared private helpers read and filter the server's error body. The session store is
 * the shared state: login writes the token and user, re-fetches the profile through
 * getCurrentUser, then rewrites or clears the store. Registration only returns a SessionReady
 * token, which the caller must pass to commitRegistrationSession before anything is stored.
 */
package ru.lorrolia.app.data.auth

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

import retrofit2.HttpException
import retrofit2.Response

import ru.lorrolia.app.core.debug.LorroliaStartupTiming

/**
 * The json instance is used only to decode error bodies in parseErrorBody; api and sessionStore
 * are the only other collaborators.
 */
class AuthRepository(
    private val api: AuthApi,
    private val sessionStore: AuthSessionPort,
    private val json: Json,
) {
    companion object {
        /**
         * Limits only the bootstrap /me call; fetchMe uses its own 6_000 literal, so changing this
         * constant does not change fetchMe.
         */
        const val BOOTSTRAP_ME_TIMEOUT_MS: Long = 6_000L
    }

    /**
     * Maps the stored token to a startup state. A missing token gives Unauthenticated with no
     * request. A 2xx response with a user gives Authenticated. A 401, or a 2xx without a user,
     * clears the store. A 403 gives Restricted and clears it. A timeout, network error, 5xx or
     * other code gives NetworkUnavailable and keeps the token, so a later retry can still succeed.
     */
    suspend fun bootstrapSession(): BootstrapOutcome =
        LorroliaStartupTiming.measureSuspend("auth_bootstrap_total_ms") {
        // The timing wrapper hands back the block's value, which is why its result can be used
        // directly as the token.
        val token = LorroliaStartupTiming.measureSuspend("session_store_restore_ms") {
            sessionStore.restore()
        }
        LorroliaStartupTiming.log("bootstrap_token_present=${!token.isNullOrBlank()}")
        // A null, empty or whitespace-only token all count as absent, so "  " never reaches the
        // network.
        if (token.isNullOrBlank()) {
            LorroliaStartupTiming.log("auth_bootstrap_unauthenticated")
            return@measureSuspend BootstrapOutcome.Unauthenticated
        }

        try {
            // null означает, что /me не ответил за BOOTSTRAP_ME_TIMEOUT_MS.
            val meResponse =
                LorroliaStartupTiming.measureSuspend("get_me_ms") {
                    withTimeoutOrNull(BOOTSTRAP_ME_TIMEOUT_MS) { api.me() }
                }
            // A null result here means the 6-second timeout fired and the pending api.me() call
            // was cancelled. It is reported like a connection failure.
            if (meResponse == null) {
                LorroliaStartupTiming.log("bootstrap_me_result=TIMEOUT")
                return@measureSuspend BootstrapOutcome.NetworkUnavailable(
                    "Не удалось подключиться к LORROLIA. Проверьте интернет-соединение.",
                )
            }
            if (meResponse.isSuccessful) {
                // A successful status whose body has no parsable user is treated as an invalid
                // session, not as a network problem.
                val domain = meResponse.body()?.user?.toDomain()
                return@measureSuspend if (domain != null) {
                    // The token is re-saved with the freshly fetched profile, so the stored user
                    // matches the server.
                    sessionStore.saveSession(token, domain)
                    LorroliaStartupTiming.log("bootstrap_me_result=SUCCESS")
                    LorroliaStartupTiming.log("auth_bootstrap_authenticated")
                    BootstrapOutcome.Authenticated(user = domain)
                } else {
                    clearAndUnauthenticated()
                }
            }

            // Reached only for non-2xx responses, because the success branch above always returns.
            when (meResponse.code()) {
                401 -> {
                    LorroliaStartupTiming.log("bootstrap_me_result=HTTP_401")
                    // Явно: 401 обнуляет сессию.
                    clearAndUnauthenticated()
                }
                // The error body is read before clearing, so the server's restriction text is
                // still available. The session is dropped either way.
                403 -> {
                    LorroliaStartupTiming.log("bootstrap_me_result=HTTP_403")
                    BootstrapOutcome.Restricted(
                        meResponse.parseErrorBody()?.safeMessage() ?: "Аккаунт ограничен",
                    ).also { sessionStore.clear() }
                }
                else -> {
                    val code = meResponse.code()
                    // Both branches give the same outcome and keep the token; only the logged
                    // label differs.
                    if (code in 500..599) {
                        LorroliaStartupTiming.log("bootstrap_me_result=HTTP_5XX")
                    } else {
                        LorroliaStartupTiming.log("bootstrap_me_result=HTTP_OTHER")
                    }
                    BootstrapOutcome.NetworkUnavailable(
                        "Не удалось проверить сессию. Попробуйте ещё раз.",
                    )
                }
            }
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates; on the JVM, kotlinx.coroutines
            // cancellation uses this exception type.
            if (e is CancellationException) throw e
            // Both branches leave the stored token in place; they differ only in the message and
            // the log label.
            if (e.isNetworkFailure()) {
                LorroliaStartupTiming.log("bootstrap_me_result=NETWORK")
                BootstrapOutcome.NetworkUnavailable(
                    "Не удалось подключиться к LORROLIA. Проверьте интернет-соединение.",
                )
            } else {
                LorroliaStartupTiming.log("bootstrap_me_result=ERROR")
                BootstrapOutcome.NetworkUnavailable(
                    "Не удалось проверить сессию. Попробуйте ещё раз.",
                )
            }
        }
    }

    /**
     * Явный вход; при [AuthOutcome.OtpRequired] — ожидание 2FA.
     */
    suspend fun login(
        userInternalId: String,
        password: String,
        rememberComputer: Boolean = true,
    ): AuthActionResult<AuthOutcome> {
        // The user id is trimmed but the password is sent exactly as typed. Any thrown exception
        // becomes an Err via toFailure.
        return try {
            val response = api.login(
                LoginRequest(
                    userInternalId = userInternalId.trim(),
                    password = password,
                    rememberComputer = rememberComputer,
                ),
            )
            mapLoginResponse(response)
        } catch (e: Exception) {
            AuthActionResult.Err(e.toFailure())
        }
    }

    /**
     * Completes the second step using the challenge from AuthOutcome.OtpRequired. Sharing
     * mapLoginResponse means a verified code stores the session exactly as a direct login does.
     */
    suspend fun verifyOtp(
        challenge: String,
        code: String,
        rememberComputer: Boolean = true,
    ): AuthActionResult<AuthOutcome> = try {
        val response = api.verifyLogin(
            LoginVerifyRequest(
                challenge = challenge.trim(),
                code = code.trim(),
                rememberComputer = rememberComputer,
            ),
        )
        mapLoginResponse(response)
    } catch (e: Exception) {
        AuthActionResult.Err(e.toFailure())
    }

    /**
     * Returns SessionReady without writing the session store; persisting is left to
     * commitRegistrationSession.
     */
    suspend fun registerLevel1(password: String): AuthActionResult<RegistrationOutcome> =
        try {
            val response = api.registerLevel1(
                RegisterLevel1Request(password = password),
            )
            mapRegistrationSessionResponse(response)
        } catch (e: Exception) {
            AuthActionResult.Err(e.toRegistrationFailure())
        }

    suspend fun registerLevel2(
        email: String,
        password: String,
    ): AuthActionResult<RegistrationOutcome> {
        return try {
            val normalized = email.trim().lowercase()
            val response = api.registerLevel2(
                RegisterLevel2Request(
                    email = normalized,
                    password = password,
                ),
            )
            mapRegisterLevel2Start(response, normalized)
        } catch (e: Exception) {
            AuthActionResult.Err(e.toRegistrationFailure())
        }
    }

    /**
     * Normalizes the email again, so a raw address passed here still matches the one sent to
     * registerLevel2.
     */
    suspend fun verifyRegisterLevel2(
        email: String,
        code: String,
    ): AuthActionResult<RegistrationOutcome> {
        return try {
            val normalized = email.trim().lowercase()
            val response = api.verifyRegisterLevel2(
                RegisterLevel2VerifyRequest(
                    email = normalized,
                    code = code.trim(),
                ),
            )
            mapRegistrationSessionResponse(response)
        } catch (e: Exception) {
            AuthActionResult.Err(e.toRegistrationFailure())
        }
    }

    /** Сохраняет сессию после регистрации и подтягивает профиль через [getCurrentUser]. */
    suspend fun commitRegistrationSession(
        token: String,
        user: AuthUser,
    ): AuthActionResult<AuthUser> {
        // A blank token is rejected before the store is touched, so no empty session is ever
        // saved.
        val normalizedToken = token.trim()
        if (normalizedToken.isEmpty()) {
            return AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
        }
        // Saves a provisional session first, then asks the server for the profile. On success the
        // server's user replaces the one passed in. On failure the store is cleared, so no
        // half-committed session remains.
        sessionStore.saveSession(normalizedToken, user)
        return when (val me = getCurrentUser()) {
            is AuthActionResult.Ok -> {
                sessionStore.saveSession(normalizedToken, me.value)
                AuthActionResult.Ok(me.value)
            }
            is AuthActionResult.Err -> {
                sessionStore.clear()
                me
            }
        }
    }

    /**
     * Success requires a non-blank challenge. Failures use the registration wording, so a 401
     * reads as a wrong confirmation code rather than a wrong login.
     */
    suspend fun forgotPasswordStart(email: String): AuthActionResult<RecoveryOutcome> =
        try {
            val normalized = email.trim().lowercase()
            val response = api.forgotPasswordStart(ForgotPasswordStartRequest(email = normalized))
            if (response.isSuccessful) {
                val body = response.body() ?: return AuthActionResult.Err(
                    AuthFailure.Message("Некорректный ответ сервера"),
                )
                val challenge = body.challenge?.trim().orEmpty()
                if (challenge.isEmpty()) {
                    AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
                } else {
                    // emailHint is preferred and maskedEmail is the fallback, with blank strings
                    // counted as missing. If both are missing, the hint is null.
                    AuthActionResult.Ok(
                        RecoveryOutcome.CodeSent(
                            challenge = challenge,
                            emailHint = body.emailHint?.takeIf { it.isNotBlank() }
                                ?: body.maskedEmail?.takeIf { it.isNotBlank() },
                        ),
                    )
                }
            } else {
                AuthActionResult.Err(response.mapHttpFailure(registration = true))
            }
        } catch (e: Exception) {
            AuthActionResult.Err(e.toRecoveryFailure())
        }

    suspend fun forgotPasswordVerify(
        challenge: String,
        code: String,
    ): AuthActionResult<RecoveryOutcome> = try {
        val response = api.forgotPasswordVerify(
            ForgotPasswordVerifyRequest(
                challenge = challenge.trim(),
                code = code.trim(),
            ),
        )
        if (response.isSuccessful) {
            // A missing body, missing token and blank token all collapse to an empty string and
            // are reported as an invalid server response.
            val token = response.body()?.resetToken?.trim().orEmpty()
            if (token.isEmpty()) {
                AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
            } else {
                AuthActionResult.Ok(RecoveryOutcome.CodeVerified(resetToken = token))
            }
        } else {
            AuthActionResult.Err(response.mapHttpFailure(registration = true))
        }
    } catch (e: Exception) {
        AuthActionResult.Err(e.toRecoveryFailure())
    }

    suspend fun forgotPasswordConfirm(
        resetToken: String,
        challenge: String,
        newPassword: String,
        passwordConfirm: String,
    ): AuthActionResult<RecoveryOutcome> = try {
        val response = api.forgotPasswordConfirm(
            ForgotPasswordConfirmRequest(
                resetToken = resetToken.trim(),
                challenge = challenge.trim(),
                newPassword = newPassword,
                passwordConfirm = passwordConfirm,
            ),
        )
        if (!response.isSuccessful) {
            AuthActionResult.Err(response.mapHttpFailure(registration = true))
        } else {
            val body = response.body()
            // Success unless a body exists with neither flag true. Example: {ok=false,
            // success=null, error="x"} gives Err("x"), while a null body or success=true gives
            // PasswordChanged.
            if (body != null && body.ok != true && body.success != true) {
                AuthActionResult.Err(
                    AuthFailure.Message(
                        body.error ?: body.message ?: "Не удалось сохранить пароль",
                    ),
                )
            } else {
                AuthActionResult.Ok(RecoveryOutcome.PasswordChanged)
            }
        }
    } catch (e: Exception) {
        AuthActionResult.Err(e.toRecoveryFailure())
    }

    /**
     * Unlike bootstrapSession, this has no timeout and never reads or writes the session store.
     */
    suspend fun getCurrentUser(): AuthActionResult<AuthUser> = try {
        val me = api.me()
        if (me.isSuccessful) {
            val domain = me.body()?.user?.toDomain()
            if (domain != null) {
                AuthActionResult.Ok(domain)
            } else {
                AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
            }
        } else {
            AuthActionResult.Err(me.mapHttpFailure())
        }
    } catch (e: Exception) {
        AuthActionResult.Err(e.toFailure())
    }

    /** Запрашивает текущего пользователя; null — если сервер не ответил за 6 секунд. */
    suspend fun fetchMe(): Response<MeResponse>? = withTimeoutOrNull(6_000) {
        api.me()
    }

    suspend fun restoreToken(): String? = sessionStore.restore()

    suspend fun logout() {
        try {
            // Best effort: whether the server call succeeds or throws, the finally block clears
            // the local session.
            api.logout(EmptyJsonBody())
        } catch (_: Exception) {
            // Локальный токен всё равно очищаем.
        } finally {
            sessionStore.clear()
        }
    }

    /**
     * Shared by login and verifyOtp. Either it returns a one-time-code challenge without touching
     * the store, or it stores a full session and confirms it with /me.
     */
    private suspend fun mapLoginResponse(
        response: Response<LoginResponse>,
    ): AuthActionResult<AuthOutcome> {
        if (!response.isSuccessful) {
            return AuthActionResult.Err(response.mapHttpFailure())
        }
        val body = response.body() ?: return AuthActionResult.Err(
            AuthFailure.Message("Некорректный ответ сервера"),
        )

        // This branch returns before any token check, so a two-factor reply never writes the
        // session store.
        if (body.next == "verify_login_code") {
            val challenge = body.challenge?.trim().orEmpty()
            if (challenge.isEmpty()) {
                return AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
            }
            return AuthActionResult.Ok(
                AuthOutcome.OtpRequired(
                    challenge = challenge,
                    emailHint = body.emailHint,
                ),
            )
        }

        val token = body.token?.trim().orEmpty()
        val user = body.user?.toDomain()
        if (token.isEmpty() || user == null) {
            return AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
        }
        // Same provisional-save-then-confirm order as commitRegistrationSession.
        sessionStore.saveSession(token, user)
        return when (val me = getCurrentUser()) {
            is AuthActionResult.Ok -> {
                sessionStore.saveSession(token, me.value)
                AuthActionResult.Ok(AuthOutcome.Authenticated(user = me.value))
            }
            is AuthActionResult.Err -> {
                // Clears the just-saved token so a login whose profile fetch failed leaves no
                // session. The reported failure is the one from /me.
                sessionStore.clear()
                AuthActionResult.Err(me.failure)
            }
        }
    }

    /**
     * Only validates the reply; unlike mapLoginResponse, it makes no store writes and no /me call.
     */
    private suspend fun mapRegistrationSessionResponse(
        response: Response<LoginResponse>,
    ): AuthActionResult<RegistrationOutcome> {
        if (!response.isSuccessful) {
            return AuthActionResult.Err(response.mapHttpFailure(registration = true))
        }
        val body = response.body() ?: return AuthActionResult.Err(
            AuthFailure.Message("Некорректный ответ сервера"),
        )
        val token = body.token?.trim().orEmpty()
        val user = body.user?.toDomain()
        if (token.isEmpty() || user == null) {
            return AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
        }
        return AuthActionResult.Ok(
            RegistrationOutcome.SessionReady(token = token, user = user),
        )
    }

    private fun mapRegisterLevel2Start(
        response: Response<RegisterLevel2StartResponse>,
        emailNorm: String,
    ): AuthActionResult<RegistrationOutcome> {
        if (!response.isSuccessful) {
            return AuthActionResult.Err(response.mapHttpFailure(registration = true))
        }
        val body = response.body() ?: return AuthActionResult.Err(
            AuthFailure.Message("Некорректный ответ сервера"),
        )
        // Any other next value counts as an invalid reply, even when the status was 2xx.
        return if (body.next == "verify_email_code") {
            AuthActionResult.Ok(
                RegistrationOutcome.EmailVerificationRequired(
                    email = emailNorm,
                    message = body.message,
                ),
            )
        } else {
            AuthActionResult.Err(AuthFailure.Message("Некорректный ответ сервера"))
        }
    }

    /**
     * Used wherever bootstrap decides the stored token is no longer valid.
     */
    private suspend fun clearAndUnauthenticated(): BootstrapOutcome {
        sessionStore.clear()
        return BootstrapOutcome.Unauthenticated
    }

    /**
     * Prefers the server's filtered message and otherwise falls back to a status-specific default.
     * The registration flag changes only the 401, 409 and fallback wording.
     */
    private fun <T> Response<T>.mapHttpFailure(
        registration: Boolean = false,
    ): AuthFailure {
        val errorBody = parseErrorBody()
        val serverMessage = errorBody?.safeMessage()
        val cooldownSec = errorBody?.cooldownSec
        return when (code()) {
            400 -> AuthFailure.Message(
                serverMessage ?: "Некорректные данные запроса",
            )
            401 -> AuthFailure.Message(
                serverMessage ?: if (registration) {
                    "Неверный код подтверждения"
                } else {
                    "Неверный логин или пароль"
                },
            )
            403 -> AuthFailure.Restricted(serverMessage ?: "Аккаунт ограничен")
            404 -> AuthFailure.Message(
                serverMessage ?: "Аккаунт с таким email не найден",
            )
            409 -> AuthFailure.Message(
                serverMessage ?: if (registration) {
                    "Регистрация недоступна"
                } else {
                    "Конфликт данных"
                },
            )
            // Example: cooldownSec=30 gives a message naming 30 seconds and ignores the server
            // text. A null or 0 value uses the server text or the default. The raw cooldownSec is
            // passed on unchanged either way.
            429 -> AuthFailure.RateLimited(
                userMessage = if (cooldownSec != null && cooldownSec > 0) {
                    "Слишком много попыток. Повторите через $cooldownSec сек."
                } else {
                    serverMessage ?: "Слишком много попыток. Попробуйте позже."
                },
                cooldownSec = cooldownSec,
            )
            // 503 is matched before the 500..599 range, so it gets its own default. Other 5xx
            // messages are shown only if they are at most 180 characters and contain neither
            // "failed:" nor "register-level". A 200-character message passes safeMessage but is
            // replaced here.
            503 -> AuthFailure.Message(
                serverMessage ?: "Сервис временно недоступен. Попробуйте позже.",
            )
            in 500..599 -> AuthFailure.Message(
                serverMessage?.takeIf { raw ->
                    raw.length <= 180 &&
                        !raw.contains("failed:", ignoreCase = true) &&
                        !raw.contains("register-level", ignoreCase = true)
                } ?: "Ошибка сервера. Попробуйте позже.",
            )
            else -> AuthFailure.Message(
                serverMessage ?: if (registration) {
                    "Ошибка регистрации (${code()})"
                } else {
                    "Ошибка входа (${code()})"
                },
            )
        }
    }

    /**
     * The OkHttp error body is a one-shot stream, so each failure path reads it once. An
     * unreadable, blank or malformed body gives null.
     */
    private fun <T> Response<T>.parseErrorBody(): AuthErrorBody? {
        val raw = try {
            errorBody()?.string()
        } catch (_: Exception) {
            null
        } ?: return null
        if (raw.isBlank()) return null
        return try {
            json.decodeFromString(AuthErrorBody.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The error field wins over message, with blank values skipped. Anything longer than 220
     * characters, or containing an HTML or doctype tag, is dropped so raw pages never reach the
     * user.
     */
    private fun AuthErrorBody.safeMessage(): String? {
        val raw = error?.trim()?.takeIf { it.isNotEmpty() }
            ?: message?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        if (raw.length > 220) return null
        if (raw.contains("<html", ignoreCase = true) ||
            raw.contains("<!DOCTYPE", ignoreCase = true)
        ) {
            return null
        }
        return raw
    }

    /**
     * Any IOException, including DNS and socket-timeout subclasses, counts as a connectivity
     * problem.
     */
    private fun Throwable.isNetworkFailure(): Boolean = this is IOException ||
        this is UnknownHostException ||
        this is SocketTimeoutException

    /**
     * The login, registration and recovery variants differ only in their user-facing wording:
     * network errors first, then HttpException with its code, then a generic message.
     */
    private fun Exception.toFailure(): AuthFailure = when {
        isNetworkFailure() -> AuthFailure.Network(
            "Не удалось подключиться к LORROLIA. Проверьте интернет-соединение.",
        )
        this is HttpException -> AuthFailure.Message("Ошибка входа (${code()})")
        else -> AuthFailure.Message("Не удалось выполнить вход. Попробуйте ещё раз.")
    }

    private fun Exception.toRegistrationFailure(): AuthFailure = when {
        isNetworkFailure() -> AuthFailure.Network(
            "Не удалось подключиться к LORROLIA. Проверьте интернет-соединение.",
        )
        this is HttpException -> AuthFailure.Message("Ошибка регистрации (${code()})")
        else -> AuthFailure.Message("Не удалось выполнить регистрацию. Попробуйте ещё раз.")
    }

    private fun Exception.toRecoveryFailure(): AuthFailure = when {
        isNetworkFailure() -> AuthFailure.Network(
            "Не удалось подключиться к LORROLIA. Проверьте интернет-соединение.",
        )
        this is HttpException -> AuthFailure.Message("Ошибка восстановления (${code()})")
        else -> AuthFailure.Message("Не удалось восстановить пароль. Попробуйте ещё раз.")
    }
}
