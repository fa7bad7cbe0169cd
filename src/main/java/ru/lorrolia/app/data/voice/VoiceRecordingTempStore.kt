/*
 * Keeps voice recordings in per-account folders under the app cache, or under a given root in
 * tests. accountDir turns account ids into folder names, and the delete, wipe and sweep methods
 * remove files by single file, account, whole store or age, ignoring deletion errors.
 */
package ru.lorrolia.app.data.voice

import android.content.Context
import java.io.File
import java.util.UUID

class VoiceRecordingTempStore private constructor(
    private val root: File,
) {
    constructor(context: Context) : this(
        File(context.cacheDir, DIR).also { it.mkdirs() },
    )

    init {
        root.mkdirs()
    }

    fun accountDir(accountId: String): File {
        // Blank ids map to _anon, and any character other than letters, digits, dot, underscore or
        // hyphen becomes _, so " a@b " gives a_b; the folder is created if absent.
        val safe = accountId.trim().ifEmpty { "_anon" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(root, safe).also { it.mkdirs() }
    }

    fun createRecordingFile(accountId: String): File {
        val dir = accountDir(accountId)
        // Only a path is built here; nothing is written to disk.
        val name = "voice_${UUID.randomUUID().toString().take(12)}.mp4"
        return File(dir, name)
    }

    fun deleteQuietly(file: File?) {
        if (file == null) return
        runCatching { if (file.exists()) file.delete() }
    }

    fun wipeAccount(accountId: String) {
        val dir = accountDir(accountId)
        dir.listFiles()?.forEach { f -> runCatching { f.delete() } }
    }

    fun wipeAll() {
        root.listFiles()?.forEach { sub ->
            sub.listFiles()?.forEach { f -> runCatching { f.delete() } }
            runCatching { sub.delete() }
        }
    }

    /**
     * The default age is six hours; only files are deleted, and folders stay in place.
     */
    fun startupSweep(maxAgeMs: Long = 6 * 60 * 60 * 1000L) {
        val now = System.currentTimeMillis()
        root.walkTopDown()
            .filter { it.isFile && now - it.lastModified() > maxAgeMs }
            .forEach { file -> runCatching { file.delete() } }
    }

    companion object {
        const val DIR = "voice_recordings"

        fun forTesting(rootDir: File): VoiceRecordingTempStore =
            VoiceRecordingTempStore(File(rootDir, DIR).also { it.mkdirs() })
    }
}
