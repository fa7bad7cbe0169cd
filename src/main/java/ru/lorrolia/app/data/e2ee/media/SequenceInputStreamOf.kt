package ru.lorrolia.app.data.e2ee.media

import java.io.InputStream

/**
 * Поток «уже прочитанная голова + один отложенный байт + остаток сырого потока» — позволяет
 * вернуть прочитанные байты без требования mark/reset у источника.
 *
 * [first]/[firstLen] — байты головы, отдаваемые первыми; [leftoverByte] — байт, отдаваемый ровно
 * один раз после головы. Далее всё берётся из [rest].
 */
internal class SequenceInputStreamOf(
    private val first: ByteArray,
    private val firstLen: Int,
    leftoverByte: Int,
    private val rest: InputStream,
) : InputStream() {
    private var headPos = 0 // сколько байт из first уже отдали
    /**
     * Masked to 0..255 so a byte 0xFF is not returned as -1, the end-of-stream value.
     */
    private var leftover = leftoverByte and 0xFF
    private var leftoverValid = true // ещё не отдали отложенный байт

    override fun read(): Int {
        if (headPos < firstLen) return first[headPos++].toInt() and 0xFF
        if (leftoverValid) { leftoverValid = false; return leftover }
        return rest.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len <= 0) return 0
        var written = 0
        while (written < len && headPos < firstLen) b[off + written++] = first[headPos++]
        if (written < len && leftoverValid) { leftoverValid = false; b[off + written++] = leftover.toByte() }
        // rest is read only when the head and the leftover byte did not fill len. At end of rest
        // the bytes already copied are returned. -1 comes only from a call that served nothing
        // else.
        if (written < len) {
            val n = rest.read(b, off + written, len - written)
            if (n > 0) return written + n
            if (written == 0) return n
        }
        return written
    }

    override fun close() = rest.close()
}
