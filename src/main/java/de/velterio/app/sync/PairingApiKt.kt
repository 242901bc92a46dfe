@file:JvmName("PairingApiKt")

package de.velterio.app.sync

import okhttp3.MediaType.Companion.toMediaType

internal const val TAG = "VelterioPairing"

/**
 * Content type sent with the JSON redeem request body.
 */
internal val JSON_MEDIA_TYPE = "application/json".toMediaType()
