/*
 * Possible delivery states of a direct message, from pending through read, plus failed.
 */
package ru.lorrolia.app.feature.dm

enum class DmDeliveryState { Pending, Sent, Delivered, Read, Failed }
