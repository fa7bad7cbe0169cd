package ru.lorrolia.app.feature.advanced.voice

/**
 * Which camera device to open and which capture formats to try, in order, when the webcam starts.
 */
internal object VoiceCameraStartPolicy {
    data class SelectedDevice(
        val name: String,
        val frontFacing: Boolean,
        val deviceCount: Int,
    )

    data class CaptureFormat(
        val width: Int,
        val height: Int,
        val fps: Int,
    )

    /** Tried from the best down; the first one the capturer accepts is kept. */
    val captureFormats: List<CaptureFormat> = listOf(
        CaptureFormat(1280, 720, 30),
        CaptureFormat(960, 540, 30),
        CaptureFormat(640, 480, 30),
    )

    /**
     * The first device with the wanted facing, else the first with the other facing, else the
     * first device at all; null when there is none.
     */
    fun selectDevice(
        deviceNames: Array<String>,
        preferFront: Boolean,
        isFront: (String) -> Boolean,
        isBack: (String) -> Boolean,
    ): SelectedDevice? {
        if (deviceNames.isEmpty()) return null
        val wanted = deviceNames.firstOrNull { if (preferFront) isFront(it) else isBack(it) }
        val other = deviceNames.firstOrNull { if (preferFront) isBack(it) else isFront(it) }
        val name = wanted ?: other ?: deviceNames.first()
        return SelectedDevice(name, isFront(name), deviceNames.size)
    }
}
