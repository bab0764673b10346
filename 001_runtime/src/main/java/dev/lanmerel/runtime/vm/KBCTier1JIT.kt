package dev.lanmerel.runtime.vm

import android.util.Log

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.jit.KBCToDexTranslator

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Background JIT compiler that lifts KBC functions to DEX bytecode through
 * [KBCToDexTranslator] and dispatches into the compiled entry points.
 *
 *  - **Cache** — the lifted `Method` is remembered in [compiled]; callers check
 *    it via [executeIfCompiled] before falling through to the interpreter.
 *  - **Isolation** — any throw from translate() is caught, logged, and puts the
 *    function into an "untranslatable" set so the JIT will not retry it.
 */
internal class KBCTier1JIT(
  private val bundle: LanmerelBundle,
  private val dexCacheDir: File,
  private val translator: KBCToDexTranslator = KBCToDexTranslator(bundle),
  private val executor: Executor = defaultExecutor(),
) : KBCJitCompiler {
  /** Compiled entry-point Methods, keyed by function index. */
  private val compiled: ConcurrentHashMap<Int, Method> = ConcurrentHashMap()

  /** Functions submitted to the executor but not yet finished — guards against duplicate compiles. */
  private val inProgress: ConcurrentHashMap<Int, Boolean> = ConcurrentHashMap()

  /** Functions whose translate() threw or returned null. Skipped by later compile requests. */
  private val untranslatable: ConcurrentHashMap<Int, Boolean> = ConcurrentHashMap()

  /**
   * Submit [functionIdx] for compilation on the background executor. No-op if
   * the function is already compiled, in-flight, or known-untranslatable.
   * Callable from any thread.
   */
  override fun compileAsync(functionIdx: Int) {
    if (compiled.containsKey(functionIdx)) return
    if (untranslatable.containsKey(functionIdx)) return
    // Reserve the slot under inProgress so concurrent ticks don't double-submit.
    if (inProgress.putIfAbsent(functionIdx, true) != null) return
    executor.execute {
      try {
        // A missing class loader or any other throw here also lands in the catch and quarantines
        // the function.
        val lifted = translator.translate(functionIdx, KBCTier1JIT::class.java.classLoader!!, dexCacheDir)
        if (lifted == null) {
          untranslatable[functionIdx] = true
        } else {
          compiled[functionIdx] = lifted
        }
      } catch (t: Throwable) {
        // Log and quarantine the function so it isn't retried.
        Log.w(TAG, "JIT compile failed for function $functionIdx: ${t.message}")
        untranslatable[functionIdx] = true
      } finally {
        // Cleared only after the result is recorded, so a function is always in compiled,
        // untranslatable or inProgress; clearing first would open a window where compileAsync
        // submits it again.
        inProgress.remove(functionIdx)
      }
    }
  }

  /**
   * Try to dispatch [functionIdx] through a pre-compiled entry point. Returns
   * the function's return value if compiled, or null otherwise — callers MUST
   * fall through to the interpreter on null. The register array is passed as
   * the entry method's single argument.
   */
  override fun executeIfCompiled(functionIdx: Int, regs: Array<Any?>): Any? {
    val entry = compiled[functionIdx] ?: return null
    return try {
      // The null receiver means the entry point must be static; regs is passed without a spread,
      // so it arrives as one array argument.
      entry.invoke(null, regs)
    } catch (ite: InvocationTargetException) {
      // Unwrap so callers see the exception the compiled code threw rather than the reflection
      // wrapper; if there is no target, the wrapper itself is rethrown.
      throw ite.targetException ?: ite
    }
  }

  /** True if [functionIdx] has a successfully lifted entry-point Method. */
  fun isCompiled(functionIdx: Int): Boolean = compiled.containsKey(functionIdx)

  /** True if [functionIdx] has been quarantined as untranslatable. */
  fun isUntranslatable(functionIdx: Int): Boolean = untranslatable.containsKey(functionIdx)

  /**
   * Wait up to [timeoutMillis] for the executor to drain.
   * Returns true if all submitted compile jobs finished, false on timeout.
   * For executors that aren't a [ThreadPoolExecutor] (the default single-thread
   * executor among them) only the in-flight compiles are waited for.
   */
  fun awaitQuiescence(timeoutMillis: Long): Boolean {
    val pool = executor as? ThreadPoolExecutor
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
    while (System.nanoTime() < deadline) {
      // Both checks are needed: inProgress covers jobs still queued, and activeCount covers a
      // worker still running after its finally block has cleared inProgress.
      if (inProgress.isEmpty() && (pool?.activeCount ?: 0) == 0) return true
      Thread.sleep(QUIESCE_POLL_MILLIS)
    }
    // Checked once more after the deadline, so a job that finishes during the last sleep still
    // reports true.
    return inProgress.isEmpty() && (pool?.activeCount ?: 0) == 0
  }

  private companion object {
    private const val TAG = "LanmerelVM-JIT"
    private const val QUIESCE_POLL_MILLIS = 5L

    /** Single-worker daemon thread. */
    fun defaultExecutor(): Executor = Executors.newSingleThreadExecutor { r ->
      Thread(r, "LanmerelVM-JIT").apply { isDaemon = true }
    }
  }
}
