/*
 * Models an upload reply that holds file metadata and error, code and message fields in one
 * serializable shape.
 */
package ru.lorrolia.app.data.uploads

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the payload decode as null instead of
 * failing.
 */
@Serializable
data class UploadResponseDto(
  val uploadId: String? = null,
  val storageKey: String? = null,
  val mimeType: String? = null,
  val fileName: String? = null,
  val size: Long? = null,
  val kind: String? = null,
  val mediaKind: String? = null,
  val extension: String? = null,
  val error: String? = null,
  val code: String? = null,
  val message: String? = null,
)
