/*
 * Decodes an image file into a Compose ImageBitmap whose sides stay near a fixed limit.
 * decodeBoundedImage first reads only the image size, then asks calculateImageSampleSize for a
 * power-of-two sample size, and then decodes the pixels with that size.
 */
package de.velterio.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Largest side, in pixels, that a decoded image may have.
 */
const val MAX_DECODED_IMAGE_DIMENSION = 2_048

internal fun calculateImageSampleSize(
    sourceWidth: Int,
    sourceHeight: Int,
    maxDimension: Int = MAX_DECODED_IMAGE_DIMENSION,
): Int {
    require(maxDimension > 0) { "maxDimension must be positive" }
    if (sourceWidth <= 0 || sourceHeight <= 0) return 1

    // Doubles the sample size until both sampled dimensions fit within maxDimension.
    var sampleSize = 1
    // Subtracting one makes each test equal to a rounded-up sampled size above maxDimension: for a
    // width of 2048, 2047/1 fits, so the size stays 1; for 4000x3000, 3999 needs 2, since 1999 and
    // 1499 fit.
    while ((sourceWidth - 1) / sampleSize >= maxDimension || (sourceHeight - 1) / sampleSize >= maxDimension) {
        sampleSize *= 2
    }
    return sampleSize
}

/**
 * Any exception, including one from require, gives null.
 */
internal fun decodeBoundedImage(path: String): ImageBitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // A missing or unreadable file leaves the bounds unset, so the pixels are never decoded.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

    val options = BitmapFactory.Options().apply {
        inSampleSize = calculateImageSampleSize(bounds.outWidth, bounds.outHeight)
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    BitmapFactory.decodeFile(path, options)?.asImageBitmap()
}.getOrNull()
