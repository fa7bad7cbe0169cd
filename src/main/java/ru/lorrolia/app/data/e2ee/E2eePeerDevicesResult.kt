/*
 * Sealed result with one data-carrying success case and five data-free failure cases, so
 * exhaustive when-expressions must handle all six.
 */
package ru.lorrolia.app.data.e2ee

sealed interface E2eePeerDevicesResult {
    /**
     * The registered flag is stored independently of the devices list.
     */
    data class Ok(
        val registered: Boolean,
        val devices: List<E2eeRemoteDevice>,
    ) : E2eePeerDevicesResult

    data object Unauthorized : E2eePeerDevicesResult

    data object Forbidden : E2eePeerDevicesResult

    data object NotFound : E2eePeerDevicesResult

    data object InvalidResponse : E2eePeerDevicesResult

    data object NetworkError : E2eePeerDevicesResult
}
