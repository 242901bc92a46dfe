/*
 * Groups the backend base URL and tablet credential into one read-only value.
 */
package de.velterio.app

data class BackendConfig(
    val baseUrl: String,
    val tabletCredential: String,
)
