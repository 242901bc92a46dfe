/*
 * Works out which backend base URL and tablet credential the app uses, and keeps paired values and
 * a one-shot activation-prompt flag in one private SharedPreferences file. resolve reads the
 * stored strings and hands them to resolveConfig together with the BuildConfig values. store
 * writes the pair that resolve later reads. The prompt flag is set by markActivationPromptPending,
 * read by isActivationPromptPending and removed by completeActivationPrompt. Every write uses
 * commit, so it is done before the call returns.
 */
package de.velterio.app

import android.content.Context

/**
 * Both values must be non-blank, so a stored URL with an empty credential still counts as not
 * configured.
 */
fun BackendConfig.isConfigured(): Boolean = baseUrl.isNotBlank() && tabletCredential.isNotBlank()

// Build-time values win only when both are set; otherwise the stored values are used.
fun resolveConfig(
    buildConfigBaseUrl: String,
    buildConfigTabletCredential: String,
    storedBaseUrl: String?,
    storedTabletCredential: String?,
): BackendConfig {
    // The two sources are never mixed: a build-time URL with a blank build-time credential is
    // dropped entirely, and both stored values are used instead.
    if (buildConfigBaseUrl.isNotBlank() && buildConfigTabletCredential.isNotBlank()) {
        return BackendConfig(buildConfigBaseUrl, buildConfigTabletCredential)
    }
    // Keys that were never stored become empty strings, which isConfigured then reports as not
    // configured.
    return BackendConfig(storedBaseUrl ?: "", storedTabletCredential ?: "")
}

object DeviceConfig {
    private const val PREFERENCES_NAME = "device_config"
    private const val KEY_BASE_URL = "backend_base_url"
    private const val KEY_TABLET_CREDENTIAL = "backend_tablet_credential"

    // The pairing base URL comes from the `PAIRING_BASE_URL` BuildConfig field and falls back
    // to the production backend when that field is blank.
    fun pairingBaseUrl(): String = BuildConfig.PAIRING_BASE_URL.ifBlank { PROD_BASE_URL }

    fun resolve(context: Context): BackendConfig {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return resolveConfig(
            buildConfigBaseUrl = BuildConfig.BACKEND_BASE_URL,
            buildConfigTabletCredential = BuildConfig.BACKEND_TABLET_CREDENTIAL,
            storedBaseUrl = preferences.getString(KEY_BASE_URL, null),
            storedTabletCredential = preferences.getString(KEY_TABLET_CREDENTIAL, null),
        )
    }

    fun store(
        context: Context,
        baseUrl: String,
        tabletCredential: String,
    ) {
        // commit writes synchronously on the calling thread, so a resolve right after this call
        // sees the new pair.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_BASE_URL, baseUrl)
            .putString(KEY_TABLET_CREDENTIAL, tabletCredential)
            .commit()
    }

    fun markActivationPromptPending(context: Context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVATION_PROMPT_PENDING, true)
            .commit()
    }

    fun isActivationPromptPending(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVATION_PROMPT_PENDING, false)

    fun completeActivationPrompt(context: Context) {
        // Once the key is removed, isActivationPromptPending falls back to its default of false.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_ACTIVATION_PROMPT_PENDING)
            .commit()
    }

    private const val PROD_BASE_URL = "https://app-backend.example"
    private const val KEY_ACTIVATION_PROMPT_PENDING = "activation_prompt_pending"
}
