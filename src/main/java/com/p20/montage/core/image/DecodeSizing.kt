package com.p20.montage.core.image

object DecodeSizing {

    fun sampleSize(
        sourceWidth: Int,
        sourceHeight: Int,
        requestedWidth: Int,
        requestedHeight: Int,
        maxPixels: Long,
    ): Int {
        require(sourceWidth > 0 && sourceHeight > 0)
        require(requestedWidth > 0 && requestedHeight > 0)
        require(maxPixels > 0L)

        // Largest power of two that still covers the requested size, then doubled until under the pixel budget.
        var sample = 1
        // Stopping below 2^29 keeps sample * 2 within Int range.
        while (sample < 0x2000_0000 &&
            sourceWidth / (sample * 2) >= requestedWidth &&
            sourceHeight / (sample * 2) >= requestedHeight
        ) {
            sample *= 2
        }
        // E.g. 4000x3000 requested at 1000x1000 gives 2 (2000x1500); a 1,000,000 budget raises it
        // to 4 (1000x750).
        while (sample < 0x2000_0000 &&
            (sourceWidth / sample).toLong() * (sourceHeight / sample) > maxPixels
        ) {
            sample *= 2
        }
        return sample
    }
}
