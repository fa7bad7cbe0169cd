package ru.lorrolia.app.data.e2ee.media

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

import ru.lorrolia.app.core.crypto.LorroliaSecretBox

/**
 * Потоковый шифровальщик в .olcm — обратная сторона [OlcmReader].
 *
 * Читает источник чанками ровно по 1 МиБ, шифрует каждый секретбоксом (`secretBox.seal`) со
 * свежим nonce и пишет в контейнер как `[длина][nonce 24][seal]`. Последний неполный чанк = конец.
 */
class OlcmWriter(
    private val secretBox: LorroliaSecretBox,
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    /**
     * Only Ok means the container is complete. A wrong key size returns before anything is
     * written. Later failures can leave the header and earlier chunks in output.
     */
    sealed interface Result {
        /** [plaintextBytes] фактически прочитано из источника; [encryptedBytes] записано в выход. */
        data class Ok(val plaintextBytes: Long, val encryptedBytes: Long) : Result
        /** Открытый текст превысил допустимый предел. */
        data object Oversize : Result
        /** Любая ошибка при чтении или записи. */
        data object IoFailure : Result
        /** Ключ не 32 байта или секретбокс отказал. */
        data object CryptoFailure : Result
    }

    /**
     * Шифрует [input] → [output] под [fileKey] (32 байта). При превышении [maxPlaintextBytes]
     * запись прерывается. [onProgress] получает число прочитанных байт открытого текста.
     * Возвращает итог с обоими размерами.
     */
    fun encryptTo(
        input: InputStream,
        output: OutputStream,
        fileKey: ByteArray,
        maxPlaintextBytes: Long,
        onProgress: ((Long) -> Unit)? = null,
    ): Result {
        // ключ — ровно 32 байта
        if (fileKey.size != LorroliaSecretBox.KEY_BYTES) return Result.CryptoFailure
        try {
            // шапка: магия + версия
            output.write(OlcmReader.OLCM_MAGIC)
            output.write(OlcmReader.OLCM_VERSION)
            // Counts the header already written: magic plus one version byte.
            // estimateEncryptedSize adds the same 5.
            var encrypted = 5L

            // один буфер чанка, переиспользуемый на весь файл
            val chunkBuf = ByteArray(OlcmReader.MAX_PLAIN_CHUNK)
            var plaintext = 0L
            while (true) {
                // собираем ровно полный чанк (или последний неполный)
                var filled = 0
                while (filled < chunkBuf.size) {
                    val read = input.read(chunkBuf, filled, chunkBuf.size - filled)
                    if (read < 0) break // поток кончился
                    filled += read
                }
                // This is reached only at the start of an iteration. That happens with empty
                // input, giving Ok(0, 5), or when the last chunk was full and the data ended on
                // its boundary. In both cases no empty chunk is sealed.
                if (filled == 0) break // пустой хвост — конец (граница чанка совпала с концом данных)

                plaintext += filled
                // Checked before sealing, so the chunk that crosses the limit is never written.
                // Chunks already emitted stay in output.
                if (plaintext > maxPlaintextBytes) {
                    chunkBuf.fill(0)
                    return Result.Oversize
                }

                // свежий nonce 24 байта на чанк; полный чанк шифруем прямо из chunkBuf (без копии)
                val chunk = if (filled == chunkBuf.size) chunkBuf else chunkBuf.copyOf(filled)
                val nonce = ByteArray(LorroliaSecretBox.NONCE_BYTES).also(secureRandom::nextBytes)
                val sealed = secretBox.seal(chunk, nonce, fileKey)
                // временную копию хвоста с открытым текстом затираем сразу
                if (chunk !== chunkBuf) {
                    chunk.fill(0)
                }
                if (sealed == null) {
                    chunkBuf.fill(0)
                    return Result.CryptoFailure
                }

                val lenBytes = ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(sealed.size).array()
                output.write(lenBytes)
                output.write(nonce)
                output.write(sealed)
                encrypted += 4 + nonce.size + sealed.size

                onProgress?.invoke(plaintext)

                // A short chunk only happens after the input returned end of stream, so no further
                // read is attempted.
                if (filled < chunkBuf.size) break // короткий чанк = последний
            }
            // буфер содержал открытый текст — затираем перед отдачей в GC
            chunkBuf.fill(0)
            return Result.Ok(plaintextBytes = plaintext, encryptedBytes = encrypted)
        } catch (e: Exception) {
            // Any exception, including one thrown by secretBox.seal, is reported as IoFailure.
            return Result.IoFailure
        }
    }

    companion object {
        /**
         * Сколько байт зашифрованного контейнера даст открытый текст размером [plaintextBytes]:
         * шапка 5 байт плюс на каждый чанк по 1 МиБ префикс длины 4, nonce 24 и 16 байт
         * накладных секретбокса. Пустой файл → только шапка.
         */
        fun estimateEncryptedSize(plaintextBytes: Long): Long {
            if (plaintextBytes <= 0) return 5L
            // Rounds up to whole 1 MiB chunks. Example: 2621440 bytes gives 3 chunks, so 3 * 44 +
            // 5 + 2621440 = 2621577. Here 44 is prefix 4 + nonce 24 + overhead 16.
            val chunks = (plaintextBytes + 1048575L) / 1048576L
            return chunks * 44L + 5L + plaintextBytes
        }
    }
}
