/*
 * Retrofit endpoints to create, fetch and consume a history transfer session by id. Each call
 * returns a Response, so a non-2xx status comes back to the caller instead of being thrown. The
 * consume call sends an empty map body unless one is given.
 */
package ru.lorrolia.app.data.e2ee

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface E2eeHistoryTransferApi {
    @POST("me/e2ee/history-transfer/sessions")
    suspend fun createSession(
        @Body body: HistoryTransferCreateRequest,
    ): Response<HistoryTransferCreateResponse>

    @GET("me/e2ee/history-transfer/sessions/{sessionId}")
    suspend fun getSession(
        @Path("sessionId") sessionId: String,
    ): Response<HistoryTransferSessionResponse>

    @POST("me/e2ee/history-transfer/sessions/{sessionId}/consume")
    suspend fun consumeSession(
        @Path("sessionId") sessionId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<HistoryTransferConsumeResponse>
}
