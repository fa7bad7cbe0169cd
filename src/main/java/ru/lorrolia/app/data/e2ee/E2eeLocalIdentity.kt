/*
 * User and device ids with a key pair; array fields compare by reference.
 */
package ru.lorrolia.app.data.e2ee

data class E2eeLocalIdentity(
    val userInternalId: String,
    val deviceId: String,
    val deviceName: String,
    val publicKey: ByteArray,
    val secretKey: ByteArray,
)
