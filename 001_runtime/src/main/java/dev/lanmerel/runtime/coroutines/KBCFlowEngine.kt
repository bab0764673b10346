package dev.lanmerel.runtime.coroutines

import dev.lanmerel.runtime.vm.LanmerelVM
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** FLOW_COLLECT: collects a flow in the KBC scope, running a bytecode collector per value. */
class KBCFlowEngine(
    private val vm: LanmerelVM,
    private val kbcScope: KBCCoroutineScope,
) {
    /** The collector function receives each value in register 0; cancelling the job stops it. */
    fun collectFlow(flow: Flow<Any?>, collectorFnIdx: Int): Job =
        kbcScope.scope.launch {
            flow.collect { value -> vm.executeSuspend(collectorFnIdx, listOf(value)) }
        }
}
