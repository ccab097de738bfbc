/*
 * Holds an image's pixel width, height and MIME type.
 */
package com.p20.montage.data

data class WatermarkImageInfo(val width: Int, val height: Int, val mimeType: String)
