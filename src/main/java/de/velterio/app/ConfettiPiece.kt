package de.velterio.app

/**
 * Sizes are in dp and times in milliseconds.
 */
internal data class ConfettiPiece(
    val xFraction: Float,
    val sizeDp: Float,
    val rounded: Boolean,
    val durationMillis: Int,
    val startOffsetMillis: Int,
)
