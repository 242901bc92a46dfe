/*
 * Checks senderInitials: blank or whitespace-only names give "?", otherwise the uppercased
 * initials of the first and last words.
 */
package de.velterio.app

import org.junit.Assert.assertEquals
import org.junit.Test

class SenderInitialsTest {
    @Test fun initialsComeFromFirstAndLastWordOrPlaceholder() {
        assertEquals("?", senderInitials(""))
        assertEquals("?", senderInitials(" \t "))
        assertEquals("O", senderInitials(" oma "))
        assertEquals("AK", senderInitials("ada  Lovelace\tking"))
        assertEquals("ŽČ", senderInitials("žofie čapková"))
    }
}
