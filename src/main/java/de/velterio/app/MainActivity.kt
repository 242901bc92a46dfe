package de.velterio.app

/** Upper bound (30 minutes) for the wake lock held during background sync. */
private const val BACKGROUND_SYNC_WAKE_LOCK_TIMEOUT_MILLIS = 1800000L

private const val TAG = "VelterioKiosk"

/**
 * Android keeps channels by ID; changing it creates a separate channel.
 */
private const val WAKE_NOTIFICATION_CHANNEL_ID = "message-wake"

private const val WAKE_NOTIFICATION_ID = 1
