package ru.lorrolia.app.data.e2ee.media

import android.content.Context
import java.io.File

/**
 * Пул временных файлов зашифрованного контейнера под директорией internal cache
 * (`context.cacheDir/e2ee_upload_tmp/`).
 *
 * Правила:
 * - `*.part` удаляются на старте процесса [startupSweep].
 * - Файлы старше 24 ч удаляются при старте [startupSweep] (`STALE_MS = 86_400_000 L`).
 */
class E2eeUploadTempStore private constructor(
    private val root: File,
) {

    /**
     * Создаёт пул под `<cacheDir>/e2ee_upload_tmp/`.
     */
    constructor(context: Context) : this(
        root = File(context.cacheDir, DIR_NAME).apply { mkdirs() },
    )

    init {
        root.mkdirs()
    }

    /**
     * Возвращает новый пустой зашифрованный temp-файл.
     *
     * Имя: `<prefix>_<timestamp>_<rnd>.bin`.
     * Из [prefix] остаются только буквы, цифры, `_` и `-`; пустой результат заменяется на "olcm".
     */
    fun newEncryptedTemp(prefix: String = "olcm"): File {
        // The directory is recreated on each call, so the returned path is creatable even if it
        // was removed after construction.
        root.mkdirs()
        // "voice note!" becomes "voicenote" and "///" becomes "olcm". isLetterOrDigit also keeps
        // non-ASCII letters.
        val safe = prefix.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.ifEmpty { "olcm" }
        return File(root, "${safe}_${System.currentTimeMillis()}_${(Math.random() * 1_000_000).toInt()}.bin")
    }

    /**
     * Удаляет файл по best-effort. Также пытается удалить sibling `<name>.part`,
     * если есть.
     */
    fun deleteQuietly(file: File?) {
        if (file == null) return
        runCatching {
            if (file.exists()) file.delete()
            val part = File(file.parentFile, "${file.name}.part")
            if (part.exists()) part.delete()
        }
    }

    /**
     * Sweep на старте процесса.
     *
     * Удаляет:
     * - все `*.part` файлы;
     * - файлы старше [maxAgeMs] (по умолчанию [STALE_MS]).
     */
    fun startupSweep(maxAgeMs: Long = STALE_MS) {
        val now = System.currentTimeMillis()
        root.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            val isPart = f.name.endsWith(".part")
            // With the default of 24 h, a file modified 25 h ago is deleted. lastModified()
            // returns 0 on error, so unreadable files count as stale.
            val isStale = (now - f.lastModified()) > maxAgeMs
            if (isPart || isStale) {
                runCatching { f.delete() }
            }
        }
    }

    /**
     * Удаляет всё в `<cacheDir>/e2ee_upload_tmp/`, игнорируя ошибки отдельных файлов.
     */
    fun wipeAll() {
        // listFiles() returns null when the directory is missing, making this a no-op. Only
        // entries are removed, and root itself stays.
        root.listFiles()?.forEach { runCatching { it.delete() } }
    }

    companion object {
        /** Имя подкаталога в `cacheDir`. */
        const val DIR_NAME = "e2ee_upload_tmp"

        /** Макс возраст файла до обязательной очистки при startup-sweep (24 ч). */
        const val STALE_MS: Long = 86_400_000L

        /**
         * Test-helper: создаёт store с произвольным [rootDir] вместо `context.cacheDir`.
         */
        fun forTesting(rootDir: File): E2eeUploadTempStore {
            // DIR_NAME is appended so the test layout matches production.
            val sub = File(rootDir, DIR_NAME).apply { mkdirs() }
            return E2eeUploadTempStore(root = sub)
        }
    }
}
