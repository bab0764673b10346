package dev.lanmerel.runtime.vm

import dev.lanmerel.bytecode.LanmerelBundle
import java.io.File

/** The VM's view of a JIT: queue a function, and run it when compiled (null otherwise). */
internal interface KBCJitCompiler {
    fun compileAsync(functionIdx: Int)
    fun executeIfCompiled(functionIdx: Int, regs: Array<Any?>): Any?
}

internal object KBCJitLoader {
    fun create(bundle: LanmerelBundle, dexCacheDir: File): KBCJitCompiler = KBCTier1JIT(bundle, dexCacheDir)
}
