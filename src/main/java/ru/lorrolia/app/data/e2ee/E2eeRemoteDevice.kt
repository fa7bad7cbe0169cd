/*
 * Plain, non-serializable device record whose identity public key is raw bytes rather than the
 * string form sent at registration.
 */
package ru.lorrolia.app.data.e2ee

data class E2eeRemoteDevice(
    val deviceId: String,
    val identityPublicKey: ByteArray,
    val deviceName: String?,
)
