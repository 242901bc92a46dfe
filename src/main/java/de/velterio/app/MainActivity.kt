/*
 * Runs the kiosk: a kiosk with no saved config shows the pairing and setup screens, and once a
 * credential arrives it stores it, rebuilds the application's repository and swaps in the child
 * flow. The child flow polls in lifecycleScope and watches the view model's state. Between onStop
 * and onStart, any state other than Calm posts a high-importance full-screen notification that
 * brings the activity back. While stopped, a partial wake lock keeps the CPU running for up to 30
 * minutes. onStart releases the lock and cancels the notification.
 */
package de.velterio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.velterio.app.sync.PairingResult
import kotlinx.coroutines.launch

/** Upper bound (30 minutes) for the wake lock held during background sync. */
private const val BACKGROUND_SYNC_WAKE_LOCK_TIMEOUT_MILLIS = 1800000L

/**
 * Also used as the wake lock tag in onStop.
 */
private const val TAG = "VelterioKiosk"

/**
 * Created in onCreate with high importance; postWakeNotification posts to this channel.
 */
private const val WAKE_NOTIFICATION_CHANNEL_ID = "message-wake"

/**
 * One fixed id, so each repost replaces the shown notification and onStart can cancel it.
 */
private const val WAKE_NOTIFICATION_ID = 1

class MainActivity : ComponentActivity() {
    private val app get() = application as VelterioApplication
    private val notificationManager get() = getSystemService(NotificationManager::class.java)!!
    /**
     * Set only in showChildFlow; onStop takes the wake lock only when polling is running.
     */
    private var childFlowStarted = false
    /**
     * True from onStop until the next onStart; the state collector reads it to decide whether to
     * notify.
     */
    private var stopped = false
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel must exist before postWakeNotification can post to it.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                WAKE_NOTIFICATION_CHANNEL_ID,
                getString(R.string.wake_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        // Both branches end in setContent, so an already configured kiosk never composes the
        // pairing screens.
        if (app.isConfigured) {
            showChildFlow()
        } else {
            setContent {
                NotConfiguredScreen(
                    onSubmitCode = { code ->
                        when (val result = app.pairingClient.redeem(code)) {
                            is PairingResult.Success -> {
                                // configure swaps the content to the child flow before Success
                                // reaches the screen.
                                configure(result.tabletCredential)
                                PairingOutcome.Success
                            }
                            PairingResult.InvalidOrExpired -> PairingOutcome.InvalidOrExpired
                            // Keeps an unreachable backend apart from a bad code, so the screen
                            // can show a different message.
                            PairingResult.Failure -> PairingOutcome.NetworkFailure
                        }
                    },
                    onStartSetup = app.setupClient::start,
                    onAbandonSetup = app.setupClient::abandon,
                    onPollSetupStatus = app.setupClient::pollStatus,
                    onSetupReady = { credential ->
                        DeviceConfig.markActivationPromptPending(this)
                        configure(credential)
                    },
                )
            }
        }
    }

    /** Stores the credential with the pairing base URL and shows the child flow on the rebuilt repository. */
    private fun configure(tabletCredential: String) {
        // Must come before reconfigure, because configureBackend reads the saved config through
        // DeviceConfig.resolve; the pairing base URL becomes the backend base URL.
        DeviceConfig.store(this, DeviceConfig.pairingBaseUrl(), tabletCredential)
        app.reconfigure()
        showChildFlow()
    }

    // The view model is made only once configured, so it gets the repository that reconfigure built.
    private fun showChildFlow() {
        // ViewModelProvider returns the existing instance for this activity if there is one, so
        // the factory runs only when none exists yet.
        val viewModel = ViewModelProvider(
            this,
            viewModelFactory { initializer { ChildFlowViewModel(createSavedStateHandle(), app.repository) } },
        )[ChildFlowViewModel::class.java]
        childFlowStarted = true
        // lifecycleScope lives until onDestroy, so polling goes on while the activity is stopped.
        lifecycleScope.launch { viewModel.pollLoop() }
        // Each emission that arrives while stopped and is not Calm posts the notification again;
        // the fixed id keeps it to a single entry.
        lifecycleScope.launch {
            viewModel.state.collect { state ->
                if (stopped && state != ChildFlowState.Calm) postWakeNotification()
            }
        }
        setContent {
            // onSetupReady marks the prompt pending before it calls configure, so a kiosk set up
            // that way sees the prompt here; the code-entry path never marks it.
            var showActivationPrompt by remember { mutableStateOf(DeviceConfig.isActivationPromptPending(this)) }
            VelterioApp(
                viewModel = viewModel,
                showActivationPrompt = showActivationPrompt,
                onActivationPromptComplete = {
                    DeviceConfig.completeActivationPrompt(this)
                    showActivationPrompt = false
                },
            )
        }
    }

    /**
     * Builds a notification whose tap and full-screen intent both bring MainActivity to the front,
     * then posts it under the fixed id.
     */
    private fun postWakeNotification() {
        // REORDER_TO_FRONT raises an existing instance instead of stacking a new one; the request
        // code and intent are the same on every call, so the same PendingIntent is matched each
        // time.
        val bringToFront = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The full-screen intent lets the system open the activity directly, for example on a
        // locked screen; auto-cancel removes the notification once it is tapped.
        val notification = Notification.Builder(this, WAKE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.wake_notification_title))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(bringToFront)
            .setFullScreenIntent(bringToFront, true)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(WAKE_NOTIFICATION_ID, notification)
    }

    override fun onStart() {
        super.onStart()
        // The activity is visible again, so the background wake lock and the pending notification
        // are no longer needed.
        stopped = false
        releaseWakeLock()
        notificationManager.cancel(WAKE_NOTIFICATION_ID)
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        // Without this the device may sleep while stopped and pause the poll loop; the timeout
        // caps the lock at 30 minutes even if onStart never comes.
        if (childFlowStarted) {
            wakeLock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                .apply { acquire(BACKGROUND_SYNC_WAKE_LOCK_TIMEOUT_MILLIS) }
        }
    }

    override fun onDestroy() {
        // Drops a lock still held if the activity is destroyed while stopped.
        releaseWakeLock()
        super.onDestroy()
    }

    private fun releaseWakeLock() {
        // A lock past its timeout is no longer held, and releasing it again would throw.
        wakeLock?.takeIf { it.isHeld }?.release()
        // Cleared so a later release cannot act on a stale lock.
        wakeLock = null
    }
}
