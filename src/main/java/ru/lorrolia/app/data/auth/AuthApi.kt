/*
 * Declares the Retrofit endpoints for sign-in, two-level registration, password reset and logout.
 * Each is a suspend call that returns the raw Response, so callers read the status code and error
 * body themselves. Login, level-one registration and both verify steps share LoginResponse.
 */
package ru.lorrolia.app.data.auth

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    /**
     * These are relative paths, so they resolve against the Retrofit base URL.
     */
    @GET("me")
    suspend fun me(): Response<MeResponse>

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("auth/login/verify")
    suspend fun verifyLogin(@Body body: LoginVerifyRequest): Response<LoginResponse>

    @POST("auth/register-level1")
    suspend fun registerLevel1(@Body body: RegisterLevel1Request): Response<LoginResponse>

    @POST("auth/register-level2")
    suspend fun registerLevel2(@Body body: RegisterLevel2Request): Response<RegisterLevel2StartResponse>

    @POST("auth/register-level2/verify")
    suspend fun verifyRegisterLevel2(@Body body: RegisterLevel2VerifyRequest): Response<LoginResponse>

    @POST("auth/forgot-password/start")
    suspend fun forgotPasswordStart(@Body body: ForgotPasswordStartRequest): Response<ForgotPasswordStartResponse>

    @POST("auth/forgot-password/verify")
    suspend fun forgotPasswordVerify(@Body body: ForgotPasswordVerifyRequest): Response<ForgotPasswordVerifyResponse>

    @POST("auth/forgot-password/confirm")
    suspend fun forgotPasswordConfirm(@Body body: ForgotPasswordConfirmRequest): Response<ForgotPasswordConfirmResponse>

    /**
     * The default empty body lets callers invoke logout() with no arguments while still sending a
     * JSON object.
     */
    @POST("auth/logout")
    suspend fun logout(@Body body: EmptyJsonBody = EmptyJsonBody()): Response<LogoutResponse>
}
