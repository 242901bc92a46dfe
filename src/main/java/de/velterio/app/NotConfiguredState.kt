package de.velterio.app

/**
 * Where a not-yet-configured kiosk is: on the landing screen, in the manual code entry, or in the
 * first-time setup flow.
 */
sealed interface NotConfiguredState {
    /**
     * These states carry no data, so each is one shared instance.
     */
    data object Landing : NotConfiguredState

    data object CodeEntry : NotConfiguredState

    data object FirstTimeSetup : NotConfiguredState
}
