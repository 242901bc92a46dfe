package de.velterio.app

/**
 * Top-level private, so only usable inside this file.
 */
private enum class SetupDestination { CodeEntry, FirstTimeSetup }
