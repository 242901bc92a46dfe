/*
 * Uppercases the first letters of the first and last whitespace-separated words; a single word
 * gives one letter, and blank input gives "?".
 */
package de.velterio.app

fun senderInitials(displayName: String): String {
    val parts = displayName.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        parts.isEmpty() -> "?"
        parts.size == 1 -> parts.first().take(1).uppercase()
        else -> (parts.first().take(1) + parts.last().take(1)).uppercase()
    }
}
