package ru.lorrolia.app.data.e2ee.media

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import ru.lorrolia.app.core.crypto.LorroliaSecretBox

/**
 * Минимальный писатель .olcm для тестов (зеркально OlcmReader): шапка магии+версии и чанки
 * [len_u32_le][nonce24][seal(nonce, chunkPlain, fileKey)].
 */
object OlcmTestWriter {

    /**
     * Шифрует [plaintext] в .olcm, режа на чанки по [chunkPlainMax] байт. Nonce чанка приходит
     * из [nonceForChunk] и должен быть длиной 24 байта.
     */
    fun write(
        secretBox: LorroliaSecretBox,
        plaintext: ByteArray,
        fileKey: ByteArray,
        chunkPlainMax: Int = OlcmReader.MAX_PLAIN_CHUNK,
        nonceForChunk: (Int) -> ByteArray,
    ): ByteArray {
        // Same 32-byte key rule as OlcmWriter, but here a wrong size throws instead of returning a
        // result.
        require(fileKey.size == LorroliaSecretBox.KEY_BYTES)
        val out = ByteArrayOutputStream()
        out.write(OlcmReader.OLCM_MAGIC)
        out.write(OlcmReader.OLCM_VERSION)
        var idx = 0
        var pos = 0
        // Empty plaintext writes the header only. An exact multiple of chunkPlainMax adds no empty
        // trailing chunk.
        while (pos < plaintext.size) {
            val end = minOf(pos + chunkPlainMax, plaintext.size)
            val chunkPlain = plaintext.copyOfRange(pos, end)
            val nonce = nonceForChunk(idx)
            require(nonce.size == LorroliaSecretBox.NONCE_BYTES)
            // A null result from seal becomes a thrown exception here.
            val ct = secretBox.seal(chunkPlain, nonce, fileKey)!!
            out.write(
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ct.size).array(),
            )
            out.write(nonce)
            out.write(ct)
            idx++
            pos = end
        }
        return out.toByteArray()
    }
}
