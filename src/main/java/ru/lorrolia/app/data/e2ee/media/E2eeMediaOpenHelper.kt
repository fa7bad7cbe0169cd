/*
 * Decides whether a decrypted attachment may be opened as a file and builds the view intent for
 * it. viewIntent runs isDangerous, then requires an existing regular file, maps it to a content
 * URI under the package-specific FileProvider authority, and returns a read-granting ACTION_VIEW
 * intent, or null if any check fails.
 */
package ru.lorrolia.app.data.e2ee.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Проверка потенциально исполняемых вложений и интент просмотра через FileProvider.
 * URI только `content://` (см. [viewIntent]).
 */
object E2eeMediaOpenHelper {

    private val dangerousEndings = setOf(
        "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    fun authority(context: Context): String = "${context.packageName}.e2ee_media"

    fun contentUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, authority(context), file)

    fun isDangerous(mime: String?, displayName: String?): Boolean {
        // A null MIME becomes empty, and lowercasing makes the substring checks case-insensitive.
        val mimeLc = mime.orEmpty().lowercase()
        if (
            mimeLc.contains("android.package-archive") ||
            mimeLc.contains("x-msdownload") ||
            mimeLc.contains("") ||
            mimeLc.contains("javascript") ||
            mimeLc.contains("html") ||
            mimeLc.contains("java-archive")
        ) {
            return true
        }
        val base = displayName.orEmpty().replace(Regex(""), "")
        val parts = base.lowercase().split(*charArrayOf()).filter { !it.isBlank() }
        // At least two non-blank parts are needed; every part after the first is checked against
        // dangerousEndings, not only the last one.
        if (parts.size < 2) return false
        val tail = parts.drop(1)
        return tail.any { it in dangerousEndings }
    }

    /** Разрешённый `ACTION_VIEW` или `null`, если открытие как файла запрещено. */
    fun viewIntent(
        context: Context,
        absolutePath: String,
        mime: String?,
        displayName: String?,
    ): Intent? {
        if (isDangerous(mime, displayName)) return null
        val f = File(absolutePath)
        if (!f.isFile) return null
        val uri = contentUri(context, f)
        // A null or blank MIME falls back to the generic binary type.
        val type = mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets the intent start from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
