package de.velterio.app

internal data class ParentalGateChallenge(
    val firstAddend: Int,
    val secondAddend: Int,
) {
    /**
     * Declared in the body, so equals and hashCode use only the addends; 3 and 4 give 7.
     */
    val answer: Int = firstAddend + secondAddend
}
