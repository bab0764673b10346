package dev.lanmerel.runtime.lifecycle

import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SAVED_STATE_REGISTRY_OWNER_KEY
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.VIEW_MODEL_STORE_OWNER_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.enableSavedStateHandles
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.savedstate.SavedState
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.savedState
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.testing.Code
import dev.lanmerel.testing.KtxBuilder
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LanmerelVirtualViewModelTest {
    // What an activity does for its view models: a saved-state registry restored from the last
    // process, and a store the view models live in.
    private class Host(restored: SavedState? = null) : SavedStateRegistryOwner, ViewModelStoreOwner {
        /**
         * createUnsafe skips the lifecycle's main-thread checks.
         */
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
        private val controller = SavedStateRegistryController.create(this)
        override val savedStateRegistry get() = controller.savedStateRegistry
        override val viewModelStore = ViewModelStore()
        /**
         * Saved-state handles are enabled and the registry restored before any view model exists,
         * so a new view model finds its restored handle.
         */
        init { enableSavedStateHandles(); controller.performRestore(restored) }
        /**
         * Writes the registry into a fresh SavedState and returns it, standing for what survives
         * process death.
         */
        fun save() = savedState().also(controller::performSave)
        /**
         * The extras give the factory both owners, which it needs to make a SavedStateHandle.
         */
        fun viewModel(factory: ViewModelProvider.Factory) = ViewModelProvider.create(
            viewModelStore, factory,
            MutableCreationExtras().apply {
                set(SAVED_STATE_REGISTRY_OWNER_KEY, this@Host); set(VIEW_MODEL_STORE_OWNER_KEY, this@Host)
            },
        )[LanmerelVirtualViewModel::class]
    }

    /**
     * Calls a function value's invoke; the handlers use it on the setState and getState values
     * they receive.
     */
    private fun Code.invoke(dst: Int, fn: Int, vararg args: Int) = op("INVOKE_VIRTUAL", dst, fn).str("invoke").u8(args.size, *args)

    private val builder = KtxBuilder()
    // Legacy init gets (setState, getState) and sets "ready".
    private val init = builder.function("init", params = 2) {
        // Calls setState (param 0) with "ready" and true.
        op("LOAD_STRING", 2).str("ready"); op("LOAD_TRUE", 3); invoke(4, 0, 2, 3); op("RETURN", 0xFF)
    }
    // Handlers get (payload, setState, getState); "add" adds the payload to "count".
    private val add = builder.function("add", params = 3) {
        // Traced with count 1 and payload 41: getState gives 1, adding 41 gives 42, and setState
        // stores 42.
        op("LOAD_STRING", 3).str("count"); invoke(4, 2, 3); op("ADD_INT", 5, 4, 0); invoke(6, 1, 3, 5); op("RETURN", 0xFF)
    }
    /**
     * Makes a capability call that fails when dispatched, as the log assertion shows.
     */
    private val boom = builder.function("boom", params = 3) { op("CAPABILITY_CALL", 0).u16(0x0B00).u8(0); op("RETURN", 0) }
    // Sets "k" to 7 through 0x0A01, reads it back through 0x0A00, dispatches "add" with it through 0x0A03.
    private val viaCapabilities = builder.function("viaCapabilities") {
        op("LOAD_STRING", 0).str("k"); op("LOAD_INT", 1).i32(7)
        op("CAPABILITY_CALL_VOID").u16(0x0A01).u8(2, 0, 1)
        op("CAPABILITY_CALL", 2).u16(0x0A00).u8(1, 0)
        op("LOAD_STRING", 3).str("add"); op("CAPABILITY_CALL_VOID").u16(0x0A03).u8(2, 3, 2)
        op("RETURN", 2)
    }
    private val bundle = LanmerelBundle.read(
        builder.viewModel("Legacy", typeIndex = -1, init = init, handlers = mapOf("add" to add, "boom" to boom)).build()
    )

    /**
     * Runs queued main-looper work, which dispatches and state changes need before they can be
     * read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun hostViewModelRunsItsBytecodeAndComesBackAfterProcessDeath() {
        // The extras seed "count" with 1 for a view model that has no saved state.
        val factory = LanmerelVirtualViewModel.Factory(bundle, CapabilityRegistry(), initialExtras = mapOf("count" to 1))
        val host = Host()
        val viewModel = host.viewModel(factory)
        idle()
        assertEquals(true, viewModel.getState("ready"))
        viewModel.dispatch("add", 41)
        idle()
        assertEquals(42, viewModel.getState("count"))

        val saved = host.save()
        // Clearing the store clears the view model, which cancels its VM.
        host.viewModelStore.clear()
        assertTrue(viewModel.getLanmerelVM().isCancelled)
        // The new process starts from the saved state, not from the extras.
        val restored = Host(saved).viewModel(factory)
        idle()
        assertEquals(42, restored.getState("count"))
    }

    @Test
    fun bytecodeReachesStateThroughReservedCapabilitiesAndOnlyPersistableValuesAreSaved() {
        // A handle owned by the test lets it read the saved map directly.
        val handle = SavedStateHandle()
        val viewModel = LanmerelVirtualViewModel(bundle, CapabilityRegistry(), handle, mapOf("count" to 1))
        val vm = viewModel.getLanmerelVM()
        val seen = mutableListOf<Any?>()
        // This flow emits the values of "k"; it is collected into seen for the assertion below.
        viewModel.viewModelScope.launch { vm.registry.invokeFlow(0x0A02, listOf("k")).toList(seen) }
        idle()
        // "k" is set to 7 and read back, and "add" is dispatched with it: count goes from 1 to 8.
        assertEquals(7, vm.execute(viaCapabilities))
        idle()
        assertEquals(8, viewModel.getState("count"))
        for (step in listOf({ viewModel.setState("k", 7) }, { viewModel.setStateAll(mapOf("other" to 1)) }, { viewModel.removeState("k") })) {
            step(); idle()
        }
        // Only changes of "k" reach its observers.
        assertEquals(listOf(null, 7, null), seen)

        viewModel.setStateAll(mapOf("object" to Any(), "array" to intArrayOf(1)))
        idle()
        assertNotNull(viewModel.getState("object"))
        val saved = handle.get<Map<String, Any?>>(LanmerelVirtualViewModel.SAVED_STATE_KEY)!!
        // The arbitrary object is readable but not saved; the int array is kept.
        assertEquals(setOf("ready", "count", "other", "array"), saved.keys)

        // An unknown event is only logged; a failing handler is logged and the view model goes on.
        viewModel.dispatch("missing")
        viewModel.dispatch("boom")
        viewModel.dispatch("add", 2)
        idle()
        // Traced from 8: "missing" and "boom" change nothing, and "add" with 2 gives 10, showing
        // the view model survived the failure.
        assertEquals(10, viewModel.getState("count"))
        val logs = ShadowLog.getLogsForTag("LanmerelVirtualViewModel").map { it.type to it.msg }
        assertTrue(logs.containsAll(listOf(
            Log.WARN to "No handler registered for event 'missing'", Log.ERROR to "Error handling event 'boom'",
        )))
    }
}
