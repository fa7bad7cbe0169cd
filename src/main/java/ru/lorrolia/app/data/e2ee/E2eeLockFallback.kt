/*
 * Maps a decrypt result to the fixed lock text, or to null for Success and NotE2ee.
 */
package ru.lorrolia.app.data.e2ee

object E2eeLockFallback {
    const val TEXT = "🔒 Зашифрованное сообщение"

    fun forResult(result: E2eeDecryptResult): String? = when (result) {
        is E2eeDecryptResult.Success -> null
        E2eeDecryptResult.NotE2ee -> null
        else -> TEXT
    }
}
