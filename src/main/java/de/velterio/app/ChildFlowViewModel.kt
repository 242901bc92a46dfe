/*
 * Runs the child-facing message flow: it restores a saved flow state at startup, polls the
 * repository for a ready message, validates that message's media off the main thread, and
 * publishes both the flow state and the prepared content as StateFlows. Every change to flow,
 * currentMessageId and content happens in coroutines that hold flowMutex (init, pollLoop and
 * onEvent), and the private helpers rely on that lock already being held. The state is mirrored
 * into SavedStateHandle as a string name. Content that fails validation is marked completion
 * pending without archiving, and the flow returns to Calm.
 */
package de.velterio.app

import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.velterio.app.sync.LocalMessageEntity
import de.velterio.app.sync.MessageSync
import de.velterio.app.sync.SyncOutcome
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "VelterioSync"

/** Drives the child-facing flow and keeps its state in the SavedStateHandle. */
class ChildFlowViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val repository: MessageSync,
    private val decodeDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val contentValidator: (localPath: String, contentType: String) -> PreparedContent? =
        ::defaultContentValidator,
) : ViewModel() {
    /**
     * Replaced wholesale by publishState and advanced by applyEvent; mutableState is assigned at
     * each of those points.
     */
    private var flow = ChildFlow(ChildFlowState.Calm)
    private val mutableState = MutableStateFlow(flow.state)
    private val mutableContent = MutableStateFlow<PreparedContent?>(null)
    /**
     * Id of the message whose content is currently prepared; null means nothing is prepared or
     * finished.
     */
    private var currentMessageId: String? = null

    /** Equal values are deduplicated by StateFlow. */
    val state: StateFlow<ChildFlowState> = mutableState.asStateFlow()
    val content: StateFlow<PreparedContent?> = mutableContent.asStateFlow()

    private val flowMutex = Mutex()

    init {
        viewModelScope.launch {
            flowMutex.withLock {
                // A missing or unrecognised saved value becomes Calm.
                val restored = savedStateHandle.get<Any>(STATE_KEY).restoredState()
                val ready = repository.currentReadyMessage()
                Log.d(TAG, "startup: currentReadyMessage=${ready?.messageId}, restoredState=$restored")
                // With no ready message nothing is published, so the in-memory state stays Calm
                // whatever was saved.
                if (ready != null) when (restored) {
                    // Playback state from a previous process is gone, so the ready message is
                    // finished before returning to Calm.
                    ChildFlowState.Replay -> {
                        currentMessageId = ready.messageId
                        finishCurrentMessage { publishState(ChildFlowState.Calm) }
                        // If persisting failed, the id is still set here; clearing it makes a
                        // later MessageReady for the same message validate it again instead of
                        // skipping that step.
                        if (currentMessageId == ready.messageId) {
                            currentMessageId = null
                        }
                    }
                    // From Calm the normal MessageReady transition is replayed once the content
                    // validates.
                    ChildFlowState.Calm -> if (prepareContent(ready)) {
                        applyEvent(ChildFlowEvent.MessageReady)
                    }
                    // Envelope and Content are restored directly into a fresh ChildFlow rather
                    // than by replaying events.
                    ChildFlowState.Envelope, ChildFlowState.Content -> if (prepareContent(ready)) {
                        publishState(restored)
                    }
                }
            }
        }
    }

    /** Syncs every POLL_INTERVAL_MILLIS under the flow lock and raises MessageReady while the flow is calm. */
    suspend fun pollLoop() {
        Log.d(TAG, "pollLoop: started")
        while (true) {
            flowMutex.withLock {
                // Syncing under the lock keeps a sync result from interleaving with onEvent; the
                // delay sits outside the lock so events are handled during the wait.
                handleOutcome(repository.syncOnce())
            }
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    private suspend fun handleOutcome(outcome: SyncOutcome) {
        when (outcome) {
            is SyncOutcome.MessageReady -> {
                Log.d(TAG, "pollLoop: message ready (${outcome.message.messageId}), state=${flow.state}")
                // A message that is already prepared is not validated again. For example, if the
                // same id is polled while the flow is in Content, nothing is validated and no
                // event fires because the state is not Calm.
                if ((currentMessageId == outcome.message.messageId || prepareContent(outcome.message)) && flow.state == ChildFlowState.Calm) {
                    applyEvent(ChildFlowEvent.MessageReady)
                }
            }
            SyncOutcome.NoChange -> Unit
        }
    }

    /** Events that end a replay first finish the current message. */
    fun onEvent(event: ChildFlowEvent) {
        viewModelScope.launch {
            flowMutex.withLock {
                // If finishing cannot be persisted, the event is dropped and the state stays
                // Replay.
                if (flow.state == ChildFlowState.Replay && event.finishesReplay) {
                    finishCurrentMessage { applyEvent(event) }
                } else {
                    applyEvent(event)
                }
            }
        }
    }

    /** Marks the current message as completion pending; [publish] runs only if that was persisted. */
    private suspend fun finishCurrentMessage(publish: () -> Unit) {
        // Without a current message, publish never runs, so the caller's transition is skipped.
        val messageId = currentMessageId ?: return
        val persisted = try {
            repository.markCompletionPending(messageId)
        } catch (error: Exception) {
            Log.w(TAG, "finishCurrentMessage: could not persist local completion", error)
            false
        }
        if (!persisted) {
            Log.w(TAG, "finishCurrentMessage: ready message was unavailable")
            return
        }
        publish()
        currentMessageId = null
        mutableContent.value = null
    }

    /** Validates the content on the decode dispatcher; content that fails validation is rejected. */
    private suspend fun prepareContent(message: LocalMessageEntity): Boolean {
        val prepared = try {
            // The validator and the avatar decode in withSenderIdentity both run on
            // decodeDispatcher, which is IO by default.
            withContext(decodeDispatcher) {
                contentValidator(message.localPath, message.contentType)
                    ?.withSenderIdentity(
                        displayName = message.senderDisplayName,
                        avatarPath = message.senderAvatarPath,
                        isVideoNote = message.isVideoNote,
                    )
            }
        } catch (error: Exception) {
            Log.w(TAG, "prepareContent: verified local content could not be validated", error)
            null
        }
        if (prepared != null) {
            currentMessageId = message.messageId
            mutableContent.value = prepared
            return true
        }

        // A null result and a thrown exception both lead to rejection.
        rejectUnusableContent(message.messageId)
        return false
    }

    /** Adds the sender's name and decoded avatar to the content. */
    private fun PreparedContent.withSenderIdentity(
        displayName: String,
        avatarPath: String?,
        isVideoNote: Boolean,
    ): PreparedContent {
        // The avatar is null when there is no avatar path.
        val avatar = avatarPath?.let(::decodeBoundedImage)
        return when (this) {
            is PreparedContent.Photo -> copy(senderDisplayName = displayName, senderAvatar = avatar)
            is PreparedContent.Video -> copy(
                senderDisplayName = displayName,
                senderAvatar = avatar,
                isVideoNote = isVideoNote,
            )
            is PreparedContent.Voice -> copy(senderDisplayName = displayName, senderAvatar = avatar)
        }
    }

    private suspend fun rejectUnusableContent(messageId: String) {
        Log.w(TAG, "rejectUnusableContent: verified local content could not be validated")
        val completionPersisted = try {
            // archive = false is what separates rejecting content from finishing it normally in
            // finishCurrentMessage.
            repository.markCompletionPending(messageId, archive = false)
        } catch (error: Exception) {
            Log.w(TAG, "rejectUnusableContent: could not persist local rejection", error)
            false
        }
        if (!completionPersisted) {
            Log.w(TAG, "rejectUnusableContent: ready message was unavailable")
        }
        // Unlike finishCurrentMessage, the id and content are cleared even when persisting failed.
        currentMessageId = null
        mutableContent.value = null
        if (flow.state != ChildFlowState.Calm) {
            resetToCalm()
        }
    }

    /**
     * Moves the existing ChildFlow along by one transition and saves its name before emitting it.
     */
    private fun applyEvent(event: ChildFlowEvent) {
        val nextState = flow.onEvent(event)
        savedStateHandle[STATE_KEY] = nextState.savedName
        mutableState.value = nextState
    }

    /**
     * Starts a new ChildFlow at the given state instead of taking a transition.
     */
    private fun publishState(nextState: ChildFlowState) {
        flow = ChildFlow(nextState)
        savedStateHandle[STATE_KEY] = nextState.savedName
        mutableState.value = nextState
    }

    private fun resetToCalm() {
        publishState(ChildFlowState.Calm)
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 5_000L
        const val STATE_KEY = "child_flow_state"

        /**
         * For example, "content" gives Content, while null or any other string gives Calm.
         */
        fun Any?.restoredState(): ChildFlowState = when (this) {
            ChildFlowState.Envelope.savedName -> ChildFlowState.Envelope
            ChildFlowState.Content.savedName -> ChildFlowState.Content
            ChildFlowState.Replay.savedName -> ChildFlowState.Replay
            ChildFlowState.Calm.savedName -> ChildFlowState.Calm
            null -> ChildFlowState.Calm
            // Unknown saved values fall back to Calm.
            else -> ChildFlowState.Calm
        }

        val ChildFlowState.savedName: String
            get() = when (this) {
                ChildFlowState.Calm -> "calm"
                ChildFlowState.Envelope -> "envelope"
                ChildFlowState.Content -> "content"
                ChildFlowState.Replay -> "replay"
            }

        /**
         * Only these two events go through finishCurrentMessage when they arrive in Replay.
         */
        val ChildFlowEvent.finishesReplay: Boolean
            get() = this == ChildFlowEvent.ReplayWindowElapsed || this == ChildFlowEvent.RestoreSafeState
    }
}

/**
 * A file counts as parseable only when the retriever reports a duration; the retriever is released
 * on every path.
 */
private fun isParseableMediaFile(path: String): Boolean {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null
    } catch (_: Exception) {
        false
    } finally {
        retriever.release()
    }
}

/**
 * Photos are decoded here; video and voice are only probed, and their path is kept. An unknown
 * content type yields null, which leads to rejection.
 */
internal fun defaultContentValidator(path: String, contentType: String): PreparedContent? =
    when (MessageType.fromContentType(contentType)) {
        MessageType.Photo -> decodeBoundedImage(path)?.let(PreparedContent::Photo)
        MessageType.Video -> if (isParseableMediaFile(path)) PreparedContent.Video(path) else null
        MessageType.Voice -> if (isParseableMediaFile(path)) PreparedContent.Voice(path) else null
        null -> null
    }
