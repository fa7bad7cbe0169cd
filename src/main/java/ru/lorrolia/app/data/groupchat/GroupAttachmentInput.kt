/*
 * One attachment queued for sending, read from a Uri or a private File, labelled with its kind and
 * form kind.
 */
package ru.lorrolia.app.data.groupchat

import android.net.Uri
import java.io.File

data class GroupAttachmentInput(
    val localId: String,
    val uri: Uri? = null,
    val privateFile: File? = null,
    val displayName: String,
    val mimeType: String?,
    val kind: String,
    val formKind: String = kind,
)
