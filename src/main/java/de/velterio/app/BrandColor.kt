/*
 * Fixed ARGB brand colours; chromatic lists every colour except Ink.
 */
package de.velterio.app

import androidx.compose.ui.graphics.Color

object BrandColor {
    val Blue = Color(0xFF3B5BDB)
    val Green = Color(0xFF159947)
    val Lilac = Color(0xFF9B7BFF)
    val Pink = Color(0xFFFF8BC7)
    val Orange = Color(0xFFFF6B35)
    val Ink = Color(0xFF202330)
    val chromatic = listOf(Blue, Green, Lilac, Pink, Orange)
}
