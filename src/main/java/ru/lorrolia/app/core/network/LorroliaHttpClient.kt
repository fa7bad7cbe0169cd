/*
 * Sets up the shared JSON settings, an OkHttp client that adds the session bearer token, and
 * Retrofit service proxies for each backend API. Callers first build the OkHttp client from a
 * session store and then pass it to the create functions. Each create call builds a new Retrofit
 * instance with the same base URL and converter.
 */
package ru.lorrolia.app.core.network

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.lorrolia.app.data.auth.AuthApi
import ru.lorrolia.app.data.auth.AuthSessionPort
import ru.lorrolia.app.data.dialogs.DialogsApi
import ru.lorrolia.app.data.dm.DmApi
import ru.lorrolia.app.data.e2ee.E2eeApi
import ru.lorrolia.app.data.e2ee.E2eeHistoryTransferApi
import ru.lorrolia.app.data.groupchat.GroupChatApi

object LorroliaHttpClient {

    /**
     * Unknown response fields are skipped and default-valued properties are left out of request
     * bodies, so model classes need not match the server exactly.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
    }

    fun createAuthenticatedOkHttp(sessionStore: AuthSessionPort): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // The token is read again on every request, so a login or logout takes effect on
                // the next call without rebuilding the client; a null or blank token sends the
                // request unchanged.
                val token = sessionStore.peekToken()
                chain.proceed(
                    if (!token.isNullOrBlank()) {
                        request.newBuilder()
                            .header("Authorization", "Bearer $token")
                            .build()
                    } else {
                        request
                    },
                )
            }
            .build()

    private fun createRetrofit(okHttp: OkHttpClient): Retrofit {
        val mediaType = "application/json".toMediaType()
        // The base URL goes through the server override, so every created API follows the
        // lorrolia.server property.
        return Retrofit.Builder()
            .baseUrl(LorroliaNetworkConfig.url(LorroliaNetworkConfig.BASE_URL))
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()
    }

    fun createAuthApi(okHttp: OkHttpClient): AuthApi =
        createRetrofit(okHttp).create(AuthApi::class.java)

    fun createDialogsApi(okHttp: OkHttpClient): DialogsApi =
        createRetrofit(okHttp).create(DialogsApi::class.java)

    fun createE2eeApi(okHttp: OkHttpClient): E2eeApi =
        createRetrofit(okHttp).create(E2eeApi::class.java)

    fun createHistoryTransferApi(okHttp: OkHttpClient): E2eeHistoryTransferApi =
        createRetrofit(okHttp).create(E2eeHistoryTransferApi::class.java)

    fun createDmApi(okHttp: OkHttpClient): DmApi =
        createRetrofit(okHttp).create(DmApi::class.java)

    fun createGroupChatApi(okHttp: OkHttpClient): GroupChatApi =
        createRetrofit(okHttp).create(GroupChatApi::class.java)
}
