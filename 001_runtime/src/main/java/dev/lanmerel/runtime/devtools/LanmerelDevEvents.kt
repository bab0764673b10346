package dev.lanmerel.runtime.devtools

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Bounded event bus for LanmerelDevTools.
 *
 * Capacity:
 *   - Bounded to [BUFFER_CAPACITY] events. When full, oldest events are dropped (head-drop policy)
 *     to prevent unbounded memory growth during high-frequency event sources.
 *
 * Observation:
 *   - There is no replay, so collectors must be running before events are emitted.
 */
public class LanmerelDevEvents {
    /**
     * With DROP_OLDEST, tryEmit never fails and the emitter never suspends. With no subscribers,
     * events are discarded rather than buffered.
     */
    private val _events = MutableSharedFlow<LanmerelDevEvent>(
        replay = 0,
        extraBufferCapacity = BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Read-only view, so collectors cannot emit.
     */
    public val events: SharedFlow<LanmerelDevEvent> = _events.asSharedFlow()

    /**
     * Emits a dev event to the shared flow.
     *
     * Non-blocking. When the buffer is full, the oldest buffered event is dropped.
     *
     * @param event The event to emit.
     * @return The result of [MutableSharedFlow.tryEmit].
     */
    public fun emit(event: LanmerelDevEvent): Boolean = _events.tryEmit(event)

    /**
     * Capacity is 128 events.
     */
    public companion object {
        /** Maximum number of events to buffer before dropping oldest (head-drop semantics). */
        private const val BUFFER_CAPACITY = 128
    }
}
