/*
 * Declares Retrofit suspend calls for device keys used in end-to-end encryption. Each returns the
 * raw Response, so callers must check the HTTP status and a possibly null body.
 */
package ru.lorrolia.app.data.e2ee

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface E2eeApi {

    /** Keys of the peer's devices. */
    @GET("e2ee/peer/{peerId}/key")
    suspend fun peerDevices(@Path("peerId") peerId: String): Response<E2eePeerKeyResponse>

    /** Registers this device's identity key. */
    @POST("me/e2ee/device")
    suspend fun registerDevice(@Body body: E2eeRegisterDeviceRequest): Response<E2eeRegisterDeviceResponse>

    /**
     * Unlike the peer call, this takes the user id explicitly in the path.
     */
    @GET("users/{userId}/e2ee/devices")
    suspend fun ownDevices(@Path("userId") userId: String): Response<E2eeDevicesResponse>
}
