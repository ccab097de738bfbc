/*
 * Holds the privacy watermark settings as an immutable data class, and every default lies inside
 * its allowed range. Callers get a usable value by calling normalized, which returns an adjusted
 * copy and leaves the receiver unchanged.
 */
package com.p20.montage.core.image

/**
 * Privacy watermark controls. [normalized] trims the text and clamps every
 * value into its allowed range.
 */
data class PrivacyWatermarkSettings(
    val text: String = DEFAULT_TEXT,
    val opacity: Float = DEFAULT_OPACITY,
    val textScale: Float = DEFAULT_TEXT_SCALE,
    val angleDegrees: Float = DEFAULT_ANGLE_DEGREES,
    val spacing: Float = DEFAULT_SPACING,
) {
    /**
     * Trims before truncating, so surrounding spaces do not count toward the 120-character limit.
     * A blank result falls back to DEFAULT_TEXT. Each float is clamped to its bounds, so an
     * opacity of 0.9 becomes 0.48.
     */
    fun normalized(): PrivacyWatermarkSettings = copy(
        text = text.trim().take(MAX_TEXT_LENGTH).ifBlank { DEFAULT_TEXT },
        opacity = opacity.coerceIn(MIN_OPACITY, MAX_OPACITY),
        textScale = textScale.coerceIn(MIN_TEXT_SCALE, MAX_TEXT_SCALE),
        angleDegrees = angleDegrees.coerceIn(MIN_ANGLE_DEGREES, MAX_ANGLE_DEGREES),
        spacing = spacing.coerceIn(MIN_SPACING, MAX_SPACING),
    )

    companion object {
        const val MAX_TEXT_LENGTH = 120

        const val DEFAULT_TEXT = "照片仅用于本次业务办理，严禁他用"
        const val DEFAULT_OPACITY = 0.25f
        const val DEFAULT_TEXT_SCALE = 0.046f
        const val DEFAULT_ANGLE_DEGREES = -30f
        const val DEFAULT_SPACING = 1.55f

        // Each MIN/MAX pair bounds the matching field in normalized. Every MIN must stay at or
        // below its MAX, because coerceIn throws otherwise.
        const val MIN_OPACITY = 0.12f
        const val MAX_OPACITY = 0.48f
        const val MIN_TEXT_SCALE = 0.028f
        const val MAX_TEXT_SCALE = 0.085f
        const val MIN_ANGLE_DEGREES = -45f
        const val MAX_ANGLE_DEGREES = 45f
        const val MIN_SPACING = 0.85f
        const val MAX_SPACING = 2.8f
    }
}
