package dev.lanmerel.runtime.coroutines

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.ContinuationInterceptor

/**
 * A [CoroutineScope] wrapper that provides structured concurrency for KBC coroutine code.
 *
 * The scope is linked to the parent coroutine scope via a [SupervisorJob].  This ensures that:
 * - Failure of one child coroutine does not cancel sibling coroutines.
 * - All children can be cancelled at once by calling [cancel].
 * - An un-handled exception in a child kills only that child.
 *
 * @param parentScope Parent [CoroutineScope] that provides the dispatcher and parent job.
 * @param fallbackDispatcher Dispatcher used when the parent scope has none.
 */
class KBCCoroutineScope(
    parentScope: CoroutineScope,
    fallbackDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    /**
     * Child job that supervises this scope.  [SupervisorJob] means a failure in
     * one child does not cancel sibling children.
     */
    private val supervisorJob: CompletableJob = SupervisorJob(parentScope.coroutineContext[Job])

    /**
     * The [CoroutineDispatcher] used to run coroutine bodies.  Derived from the
     * parent scope's [ContinuationInterceptor] if present, otherwise falls back
     * to [fallbackDispatcher].
     */
    private val effectiveDispatcher: CoroutineDispatcher =
        parentScope.coroutineContext[ContinuationInterceptor] as? CoroutineDispatcher
            ?: fallbackDispatcher

    /**
     * The [CoroutineScope] that KBC lambda bodies execute within.  Combines the
     * parent context, supervisor job and dispatcher.
     */
    val scope: CoroutineScope = CoroutineScope(
        parentScope.coroutineContext + supervisorJob + effectiveDispatcher
    )

    /**
     * Returns `true` if the scope's [supervisorJob] is active (not cancelled or completed).
     */
    val isActive: Boolean get() = supervisorJob.isActive

    /**
     * Cancels the scope and all its child coroutines.
     *
     * @param cause Optional [CancellationException] to use as the cancellation cause.
     */
    fun cancel(cause: CancellationException? = null) {
        // This cancels only supervisorJob and the coroutines launched in scope, not the parent job
        // it was created under. A cancelled scope never becomes active again, so anything launched
        // in it afterwards is cancelled at once. The scope combines the parent context with
        // supervisorJob and then the dispatcher, so these two replace the parent's Job and
        // interceptor.
        supervisorJob.cancel(cause)
    }
}
