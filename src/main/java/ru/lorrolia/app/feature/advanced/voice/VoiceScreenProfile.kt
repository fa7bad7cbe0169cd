/*
 * Defines screen-share encoding budgets (capture long side, frame rate, total bitrate) and chooses
 * one from the user's choice or account tier. captureSize fits the screen into the profile's long
 * side with even dimensions, and bitratePerPeer divides the total bitrate among receivers.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Параметры демонстрации экрана в голосовом канале. [bitratePerPeer] делит
 * [maxBitrateBps] на количество приёмников, не опуская ниже
 * [MIN_PEER_BITRATE_BPS].
 */
data class VoiceScreenProfile(
    val longSide: Int,
    val frameRate: Int,
    val maxBitrateBps: Int,
) {
    fun bitratePerPeer(peerCount: Int): Int {
        // Example: Standard with 3 peers gives 4_000_000 / 3 = 1_333_333, raised to the 1_500_000
        // floor. A peerCount of 0 or below counts as 1, and because of the floor the sum over
        // peers can exceed maxBitrateBps.
        val slice = maxBitrateBps / max(1, peerCount)
        return max(MIN_PEER_BITRATE_BPS, slice)
    }

    /**
     * Целевой размер захвата: длинная сторона не выше [longSide], без
     * апскейла (нативное разрешение экрана, если оно уже ниже бюджета).
     */
    fun captureSize(screenWidth: Int, screenHeight: Int): Pair<Int, Int> {
        // Sizes below 2 are clamped to 2, so max(w, h) is never zero.
        val w = screenWidth.coerceAtLeast(2)
        val h = screenHeight.coerceAtLeast(2)
        // Example: Standard on a 2400x1080 screen gives scale 0.8 and 1920x864, while a 1600x720
        // screen keeps scale 1.0.
        val scale = (longSide.toDouble() / max(w, h)).coerceAtMost(1.0)
        val sw = (w * scale).roundToInt().evenFloor()
        val sh = (h * scale).roundToInt().evenFloor()
        return sw to sh
    }

    /**
     * Rounds down to an even number with a minimum of 2: 863 becomes 862, and 1 becomes 2.
     */
    private fun Int.evenFloor(): Int = (this / 2 * 2).coerceAtLeast(2)

    companion object {
        // Нижняя граница битрейта на одного получателя.
        const val MIN_PEER_BITRATE_BPS = 1_500_000

        val Standard = VoiceScreenProfile(
            longSide = 1920, frameRate = 30, maxBitrateBps = 4_000_000,
        )
        val Premium = VoiceScreenProfile(
            longSide = 2560, frameRate = 60, maxBitrateBps = 12_000_000,
        )
        val Economy = VoiceScreenProfile(
            longSide = 1280, frameRate = 15, maxBitrateBps = 2_400_000,
        )
        val Smooth = VoiceScreenProfile(
            longSide = 1920, frameRate = 60, maxBitrateBps = 8_000_000,
        )

        /**
         * [choice] — "economy"/"standard"/"smooth"/"max".
         * Не-Premium аккаунт вместо "smooth" и "max" получает [Standard].
         */
        fun forChoice(choice: String, isPremium: Boolean): VoiceScreenProfile =
            when (choice) {
                "economy" -> Economy
                "smooth" -> if (isPremium) Smooth else Standard
                "max" -> if (isPremium) Premium else Standard
                else -> Standard
            }

        // Unlike forChoice, this ignores the user's choice and gives premium accounts Premium
        // directly.
        fun forAccount(isPremium: Boolean): VoiceScreenProfile =
            if (isPremium) Premium else Standard
    }
}
