package ru.lorrolia.app.data.e2ee.media

/** Ciphertext format of an encrypted media blob. */
enum class E2eeMediaFormat {
  /** Single secret-box pass over the whole blob. */
  LEGACY_SECRETBOX,
  /** Framed OLCM format. */
  OLCM,
}
