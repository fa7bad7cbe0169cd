/*
 * An attachment as shown in the UI; uri, privateFile and mimeType default to null.
 */
package ru.lorrolia.app.feature.groupchat

import android.net.Uri
import java.io.File

data class GroupAttachmentUi(
    val localId: String,
    val displayName: String,
    val kind: String,
    val uri: Uri? = null,
    val privateFile: File? = null,
    val mimeType: String? = null,
)
