/*
 * Retrofit declares these suspend calls for one group chat's join, details, topics, message
 * history, voice room and sending, all under group-chats/{chatId}. Every call returns a Retrofit
 * Response, so a non-2xx status does not throw and callers must check it themselves.
 */
package ru.lorrolia.app.data.groupchat

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface GroupChatApi {
    @POST("group-chats/{chatId}/join")
    suspend fun join(
        @Path("chatId") chatId: String,
    ): Response<ResponseBody>

    /**
     * A null includeArchived leaves the parameter out of the query, so the server's default
     * applies.
     */
    @GET("group-chats/{chatId}/topics")
    suspend fun getTopics(
        @Path("chatId") chatId: String,
        @Query("includeArchived") includeArchived: Boolean? = null,
    ): Response<GroupChatTopicsResponseDto>

    @GET("group-chats/{chatId}")
    suspend fun getGroupChat(
        @Path("chatId") chatId: String,
    ): Response<GroupChatDetailResponseDto>

    @POST("group-chats/{chatId}/topics")
    suspend fun createTopic(
        @Path("chatId") chatId: String,
        @Body body: GroupChatCreateTopicBodyDto,
    ): Response<GroupChatCreateTopicResponseDto>

    /**
     * The reply is decoded with the same DTO as topic creation.
     */
    @PATCH("group-chats/{chatId}/topics/{topicId}")
    suspend fun updateTopic(
        @Path("chatId") chatId: String,
        @Path("topicId") topicId: String,
        @Body body: GroupChatUpdateTopicBodyDto,
    ): Response<GroupChatCreateTopicResponseDto>

    /**
     * The raw ResponseBody is returned, so only the status carries meaning.
     */
    @DELETE("group-chats/{chatId}/topics/{topicId}")
    suspend fun deleteTopic(
        @Path("chatId") chatId: String,
        @Path("topicId") topicId: String,
    ): Response<ResponseBody>

    /**
     * Each page holds at most limit messages, 50 unless given. A null before or topicId is left
     * out of the query, so a call with no arguments asks for the first page of the whole chat.
     */
    @GET("group-chats/{chatId}/messages")
    suspend fun getMessages(
        @Path("chatId") chatId: String,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null,
        @Query("topicId") topicId: String? = null,
    ): Response<GroupChatHistoryResponseDto>

    @GET("group-chats/{chatId}/topics/{topicId}/voice")
    suspend fun getVoiceRoom(
        @Path("chatId") chatId: String,
        @Path("topicId") topicId: String,
    ): Response<VoiceRoomStateDto>

    /**
     * The permission DTO goes as a PUT body and any reply comes back unparsed.
     */
    @PUT("group-chats/{chatId}/topics/{topicId}/voice/permissions")
    suspend fun putVoicePermissions(
        @Path("chatId") chatId: String,
        @Path("topicId") topicId: String,
        @Body body: VoiceRoomPermissionsDto,
    ): Response<ResponseBody>

    @POST("group-chats/{chatId}/messages")
    suspend fun sendMessage(
        @Path("chatId") chatId: String,
        @Body body: GroupChatSendBodyDto,
    ): Response<GroupChatSendResponseDto>
}
