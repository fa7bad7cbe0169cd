package ru.lorrolia.app.data.dialogs

import retrofit2.Response
import retrofit2.http.GET

/**
 * The three list sources of the chat list. Returning Response keeps non-2xx replies as values, so
 * DialogsRepository can tell 401 / 403 / 5xx apart.
 */
interface DialogsApi {
    @GET("dialogs")
    suspend fun dialogs(): Response<DialogsResponse>

    @GET("channels")
    suspend fun channels(): Response<ChannelsResponse>

    @GET("group-chats")
    suspend fun groupChats(): Response<GroupChatsResponse>
}
