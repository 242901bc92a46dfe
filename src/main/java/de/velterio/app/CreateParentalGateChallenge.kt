/*
 * Exposes createParentalGateChallenge as a function object; every invoke delegates to it.
 */
package de.velterio.app

private object CreateParentalGateChallenge : () -> ParentalGateChallenge {
    override fun invoke(): ParentalGateChallenge = createParentalGateChallenge()
}
