/*
 * Builds Coil image requests for end-to-end encrypted media: disk and network caching are off, and
 * memory caching uses the caller's key. It also offers a check that fails when a request's disk
 * policy differs from the required one.
 */
package ru.lorrolia.app.feature.dm.components

import android.content.Context
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.size.Size

internal object DmE2eeCoilRequests {
    val REQUIRED_DISK_CACHE_POLICY = CachePolicy.DISABLED
    val REQUIRED_NETWORK_CACHE_POLICY = CachePolicy.DISABLED

    fun build(
        context: Context,
        model: Any,
        memoryKey: String,
        decodeSize: Size,
    ): ImageRequest = ImageRequest.Builder(context)
        .data(model)
        .memoryCacheKey(memoryKey)
        .diskCachePolicy(REQUIRED_DISK_CACHE_POLICY)
        .networkCachePolicy(REQUIRED_NETWORK_CACHE_POLICY)
        .size(decodeSize)
        .build()

    /**
     * check throws IllegalStateException when the request's disk cache policy is anything other
     * than DISABLED.
     */
    fun assertDiskCacheDisabled(request: ImageRequest) {
        check(request.diskCachePolicy == REQUIRED_DISK_CACHE_POLICY) {
            "E2EE Coil disk cache must remain DISABLED"
        }
    }
}
