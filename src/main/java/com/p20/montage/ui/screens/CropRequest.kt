/*
 * Pairs an image id with a destination file; being a data class, two requests are equal when both
 * values match.
 */
package com.p20.montage.ui.screens

import java.io.File

internal data class CropRequest(val imageId: String, val destination: File)
