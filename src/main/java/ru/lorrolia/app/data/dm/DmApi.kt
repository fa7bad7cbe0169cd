package ru.lorrolia.app.data.dm

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Read-only DM HTTP API.
 */
interface DmApi {
    /**
     * Returns the messages between the current user and [peerId].
     * Pass [before] to page back past messages you already have.
     */
    @GET("messages/{peerId}")
    suspend fun getMessages(
        @Path("peerId") peerId: String,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null,
    ): Response<DmHistoryResponseDto>
}
