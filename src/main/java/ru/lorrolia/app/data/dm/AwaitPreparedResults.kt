/*
 * Prepares every attachment in its own coroutine in the caller's scope, and the shared semaphore
 * limits how many run at once. Two shared atomics carry the batch state: cancelled is raised on
 * any failure, and firstFail keeps the first failure result. Coroutines that start after that
 * return Cancelled without calling prepareOne. Temp files from successful preparations are added
 * to the caller's list under tempsLock.
 */
package ru.lorrolia.app.data.dm

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ru.lorrolia.app.data.dm.DmMediaSendRepository.MediaPrepareResult
import ru.lorrolia.app.data.dm.DmMediaSendRepository.OneResult
import ru.lorrolia.app.data.dm.DmMediaSendRepository.ProgressEvent

/**
 * Prepares all attachments concurrently, as many at once as [gate] permits.
 * The first failure marks the batch as cancelled; attachments not started yet then yield a cancelled result.
 */
internal suspend fun CoroutineScope.awaitPreparedResults(
    attachments: List<DmMediaSendRepository.AttachmentInput>,
    gate: Semaphore,
    cancelled: AtomicBoolean,
    firstFail: AtomicReference<MediaPrepareResult?>,
    repository: DmMediaSendRepository,
    level: String,
    isPremium: Boolean,
    onProgress: (ProgressEvent) -> Unit,
    tempsLock: Mutex,
    temps: MutableList<File>,
): List<DmMediaSendRepository.OneResult> {
    // The index passed to prepareOne is the attachment's position in the input list.
    val deferred = attachments.mapIndexed { index, attachment ->
        async {
            gate.withPermit {
                // This check runs only after the permit is acquired. A coroutine that waited
                // behind a failing one still sees the flag and skips the work.
                if (cancelled.get() || firstFail.get() != null) {
                    return@withPermit OneResult.Fail(MediaPrepareResult.Cancelled())
                }
                val result = repository.prepareOne(
                    index,
                    attachment,
                    level,
                    isPremium,
                    cancelled,
                    onProgress,
                )
                when (result) {
                    is OneResult.Ok -> result.temp?.let { file ->
                        tempsLock.withLock { temps += file }
                    }
                    is OneResult.Fail -> {
                        cancelled.set(true)
                        // compareAndSet keeps only the earliest failure when several coroutines
                        // fail at about the same time.
                        firstFail.compareAndSet(null, result.result)
                    }
                }
                result
            }
        }
    }
    // awaitAll returns the results in input order, not in the order they completed.
    return deferred.awaitAll()
}
