/*
 * Checks calculateImageSampleSize against a table of image sizes and rejects a zero bound.
 */
package de.velterio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BoundedImageDecoderTest {
    @Test fun sampleSizeDoublesUntilBothSidesFitTheBound() {
        // With the default bound the cases fit 2048 pixels: 4096 needs factor 2, 4097 needs 4, and
        // zero or negative sides give 1.
        val cases = mapOf(
            (2048 to 2048) to 1,
            (2049 to 10) to 2,
            (10 to 2049) to 2,
            (4096 to 4096) to 2,
            (4097 to 10) to 4,
            (0 to 9000) to 1,
            (9000 to -1) to 1,
        )
        for ((size, expected) in cases) {
            assertEquals("$size", expected, calculateImageSampleSize(size.first, size.second))
        }
        assertThrows(IllegalArgumentException::class.java) { calculateImageSampleSize(10, 10, maxDimension = 0) }
    }
}
