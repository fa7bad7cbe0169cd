package ru.lorrolia.app.data.e2ee.media

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.lorrolia.app.core.crypto.LorroliaSecretBox

/**
 * Чтение OLCM-контейнера в plaintext-поток.
 *
 * Формат:
 * ```
 * magic[4] ("OLCM") | version[1] | repeat ( cipherLen[4 LE] | nonce[24] | secretBoxWithMac[cipherLen] )
 * ```
 *
 * Поддерживается только версия 1 ([OLCM_VERSION]).
 * Read-side валидирует:
 * - magic == "OLCM";
 * - version == 1;
 * - 16 ≤ cipherLen ≤ [MAX_CIPHER_LEN];
 * - plaintext фрейма ≤ [MAX_PLAIN_CHUNK];
 * - crypto ok (MAC).
 *
 * Ошибки возвращаются как [Result], а не бросаются.
 */
class OlcmReader(private val secretBox: LorroliaSecretBox) {

    /** Исход чтения. */
    sealed interface Result {
        /** Контейнер полностью прочитан, plaintext записан в output. */
        data object Ok : Result

        /** Поток закончился посреди заголовка или фрейма. */
        data object Truncated : Result

        /** `magic != "OLCM"`. */
        data object InvalidMagic : Result

        /** `version != 1`. */
        data object UnsupportedVersion : Result

        /** `cipherLen < 16` или > [MAX_CIPHER_LEN], либо plaintext > [MAX_PLAIN_CHUNK]. */
        data object MalformedLength : Result

        /** Неверная длина ключа или `secretbox.open` вернул null (MAC mismatch, неверный ключ). */
        data object CryptoFailure : Result

        /** Лишние данные после контейнера. */
        data object TrailingGarbage : Result
    }

    /**
     * Читает весь OLCM-контейнер из [input], расшифровывает и пишет plaintext в [output].
     *
     * @param fileKey 32-байтовый ключ.
     *
     * Потоки не закрывает; это делает caller.
     *
     * Алгоритм:
     * ```
     * read 4 magic → check
     * read 1 version → check
     * loop:
     *   read 4 frame_len → if EOF at boundary, exit loop (Ok)
     *   read 24 nonce
     *   read frameLen ciphertext
     *   plaintext = secretbox.open(...)
     *   write plaintext → output
     * ```
     */
    fun decryptTo(input: InputStream, output: OutputStream, fileKey: ByteArray): Result {
        // The key length is checked before any input is consumed, so the stream is left untouched
        // on a bad key.
        if (fileKey.size != LorroliaSecretBox.KEY_BYTES) return Result.CryptoFailure

        // Первые 4 байта — magic.
        val magicBuf = ByteArray(4)
        if (!readFully(input, magicBuf)) return Result.Truncated
        if (!magicBuf.contentEquals(OLCM_MAGIC)) return Result.InvalidMagic

        // 1 байт — version.
        val versionByte = input.read()
        if (versionByte < 0) return Result.Truncated
        if (versionByte != OLCM_VERSION) return Result.UnsupportedVersion

        // These buffers are reused for every frame, and each frame overwrites them completely
        // before use.
        val frameLenBuf = ByteArray(4)
        val nonceBuf = ByteArray(LorroliaSecretBox.NONCE_BYTES)

        while (true) {
            // The stream may end cleanly only here, before any length byte. Hitting EOF after one
            // to three bytes goes through readFully and returns Truncated. Magic plus version with
            // zero frames returns Ok.
            val firstByte = input.read(frameLenBuf)
            if (firstByte < 0) {
                // Чистый EOF на границе фрейма — корректное завершение.
                break
            }
            if (firstByte == 0) {
                // Ничего не прочитано — повторяем чтение.
                continue
            }
            if (firstByte < 4) {
                if (!readFully(input, frameLenBuf, pos = firstByte)) return Result.Truncated
            }

            // Masking with 0xFFFFFFFFL reads the length as unsigned. Bytes FF FF FF FF give
            // 4294967295 rather than -1, so the upper bound rejects it. Bytes 10 00 00 00 give 16.
            val frameLen = ByteBuffer.wrap(frameLenBuf).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            // A box shorter than the 16-byte MAC cannot hold the tag, so it is rejected before
            // reading the nonce.
            if (frameLen < LorroliaSecretBox.MAC_BYTES.toLong()) {
                return Result.MalformedLength
            }
            // This bound is checked before the ciphertext allocation, so the header alone cannot
            // force a buffer larger than MAX_CIPHER_LEN.
            if (frameLen > MAX_CIPHER_LEN.toLong()) return Result.MalformedLength

            if (!readFully(input, nonceBuf)) return Result.Truncated
            val cipherBuf = ByteArray(frameLen.toInt())
            if (!readFully(input, cipherBuf)) return Result.Truncated

            val plaintext = secretBox.open(
                ciphertext = cipherBuf,
                nonce = nonceBuf,
                key = fileKey,
            ) ?: return Result.CryptoFailure

            if (plaintext.size <= MAX_PLAIN_CHUNK) {
                output.write(plaintext)
            } else {
                // An oversized plaintext is zeroed before returning, so it is never written and
                // does not stay in memory.
                plaintext.fill(0)
                return Result.MalformedLength
            }
            // Очистка plaintext после записи.
            plaintext.fill(0)
        }

        return Result.Ok
    }

    /**
     * Быстрая проверка, что первые 4 байта файла — это OLCM magic, без расшифровки.
     */
    fun isOlcmMagic(firstBytes: ByteArray): Boolean {
        // Only the first four bytes are compared. Longer arrays pass and shorter ones fail without
        // throwing.
        return firstBytes.size >= 4 &&
            firstBytes[0] == OLCM_MAGIC[0] &&
            firstBytes[1] == OLCM_MAGIC[1] &&
            firstBytes[2] == OLCM_MAGIC[2] &&
            firstBytes[3] == OLCM_MAGIC[3]
    }

    companion object {
        /** ASCII `OLCM`. */
        val OLCM_MAGIC: ByteArray = byteArrayOf('O'.code.toByte(), 'L'.code.toByte(), 'C'.code.toByte(), 'M'.code.toByte())
        const val OLCM_VERSION: Int = 1
        const val MAX_PLAIN_CHUNK: Int = 1048576

        /**
         * Максимум для `frameLen` (1 МиБ plaintext + 16-байтовый MAC). Любое значение больше — это
         * повреждённый файл или попытка вызвать чрезмерную аллокацию памяти.
         */
        const val MAX_CIPHER_LEN: Int = 1048592

        /** Дочитывает `buf` с позиции [pos] до конца, либо возвращает false при EOF до конца. */
        private fun readFully(input: InputStream, buf: ByteArray, pos: Int = 0): Boolean {
            // Starting at pos lets the length header be finished after a partial first read. A
            // return of 0 just loops again.
            var read = pos
            while (read < buf.size) {
                val n = input.read(buf, read, buf.size - read)
                if (n < 0) return false
                read += n
            }
            return true
        }
    }
}
