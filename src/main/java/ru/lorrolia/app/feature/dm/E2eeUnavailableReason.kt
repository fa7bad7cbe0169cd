/*
 * Lists the kinds of reason E2EE can be unavailable here.
 */
package ru.lorrolia.app.feature.dm

enum class E2eeUnavailableReason { MissingDeviceEnvelope, CryptoFailure, Unsupported, Generic }
