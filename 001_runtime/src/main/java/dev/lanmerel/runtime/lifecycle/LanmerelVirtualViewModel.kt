/*
 * Runs a view model whose logic is bytecode executed by a LanmerelVM, while the Kotlin side owns a
 * key-value state store. State is kept twice: a Compose snapshot map that getState reads, and a
 * StateFlow of immutable maps that feeds observeState and SavedStateHandle persistence. Each
 * mutator writes both. Bytecode reaches the store through capability IDs registered on a scoped
 * registry, or through setState and getState references passed as arguments. Named events are
 * routed to handler indices of the first bundled view model, and each runs in its own
 * viewModelScope coroutine.
 */
package dev.lanmerel.runtime.lifecycle

import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.LanmerelConfig
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.capability.ScopedCapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.vm.LanmerelVM
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * Lanmerel ViewModel — a fully virtualized [ViewModel] whose logic lives in KBC bytecode.
 *
 * ### Features
 * - **Granular Observability** — `observeState(key)` for fine-grained binding.
 * - **Process Death Survival** — Automatic sync with [SavedStateHandle].
 */
class LanmerelVirtualViewModel(
    private val bundle: LanmerelBundle,
    private val registry: CapabilityRegistry,
    private val savedStateHandle: SavedStateHandle,
    private val initialExtras: Map<String, Any?> = emptyMap(),
    adapterRegistry: KBCAdapterRegistry     = KBCAdapterRegistry(),
    constructorRegistry: KBCConstructorRegistry = KBCConstructorRegistry(),
    config: LanmerelConfig                     = LanmerelConfig.default(),
) : ViewModel() {

    // Exposes this ViewModel's state operations to the bytecode as capabilities
    private val scopedRegistry = ScopedCapabilityRegistry(registry).apply {
        register(VM_GET_STATE) { args -> getState(args[0] as String) }
        // getOrNull lets the bytecode omit the value, which then stores null under the key.
        register(VM_SET_STATE) { args -> setState(args[0] as String, args.getOrNull(1)) }
        registerFlow(VM_OBSERVE_STATE) { args -> observeState(args[0] as String) }
        register(VM_DISPATCH) { args -> dispatch(args[0] as String, args.getOrNull(1)) }
    }

    /**
     * Property initializers run top to bottom, so scopedRegistry must stay declared above this
     * line or the VM would receive null.
     */
    private val vm = LanmerelVM(
        bundle               = bundle,
        registry             = scopedRegistry,
        adapterRegistry      = adapterRegistry,
        constructorRegistry  = constructorRegistry,
        parentScope          = viewModelScope,
        config               = config,
    )

    /**
     * Restores the last persisted map; after process death it holds only values that passed
     * isPersistable.
     */
    private val _state = MutableStateFlow<Map<String, Any?>>(
        savedStateHandle.get<HashMap<String, Any?>>(SAVED_STATE_KEY)?.toMap() ?: emptyMap()
    )
    val state: StateFlow<Map<String, Any?>> = _state.asStateFlow()

    // 2-Way Binding: A single snapshot map for Compose effects
    private val snapshotState = mutableStateMapOf<String, Any?>()

    init {
        // initialExtras only seed a fresh instance: if {"count" to 3} was restored, extras of
        // {"count" to 0} are ignored.
        if (_state.value.isEmpty() && initialExtras.isNotEmpty()) {
            _state.value = initialExtras
        }
        // The snapshot mirror is filled after seeding so that getState and state agree from the
        // start.
        snapshotState.putAll(_state.value)

        // Each StateFlow emission rewrites the whole saved entry; because StateFlow conflates,
        // rapid updates may persist only the latest map.
        viewModelScope.launch {
            _state.collect { map ->
                val persistable = map.filterValues { isPersistable(it) }
                savedStateHandle[SAVED_STATE_KEY] = HashMap(persistable)
            }
        }

        // Init runs only when the first bundled view model has a negative typeIndex and a
        // non-negative initFunctionIndex.
        val primaryVm = bundle.viewModels.firstOrNull()?.takeIf { it.typeIndex < 0 }
        val initIdx = primaryVm?.initFunctionIndex ?: -1
        if (initIdx >= 0) {
            viewModelScope.launch {
                try {
                    vm.executeSuspend(
                        functionIndex = initIdx,
                        args          = listOf(::setState, ::getState),
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that clearing the scope still stops the
                    // coroutine, while any other failure is only logged and the ViewModel stays
                    // alive.
                    throw e
                } catch (e: Throwable) {
                    Log.e(TAG, "Error in ViewModel init block", e)
                }
            }
        }
    }

    fun dispatch(eventName: String, payload: Any? = null) {
        // With no bundled view models, the event is dropped without the warning below.
        val primaryVm = bundle.viewModels.firstOrNull() ?: return
        val handlerIdx = primaryVm.eventHandlers[eventName]
        if (handlerIdx != null) {
            viewModelScope.launch {
                try {
                    // Handlers get the payload first, then setState and getState, which is one
                    // more argument than the init function receives.
                    vm.executeSuspend(
                        functionIndex = handlerIdx,
                        args          = listOf(payload, ::setState, ::getState),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Log.e(TAG, "Error handling event '$eventName'", e)
                }
            }
        } else {
            Log.w(TAG, "No handler registered for event '$eventName'")
        }
    }

    /**
     * Reads the snapshot map, which matches _state because every mutator writes both.
     */
    fun getState(key: String): Any? = snapshotState[key]

    /**
     * distinctUntilChanged compares with equals, so setting an equal value does not re-emit, and
     * an absent key and a stored null both emit null.
     */
    fun observeState(key: String): Flow<Any?> =
        _state.map { it[key] }.distinctUntilChanged()

    fun setState(key: String, value: Any?) {
        snapshotState[key] = value
        // update builds a new map with +, so collectors see a new instance; update retries its
        // lambda under contention, so concurrent writes are not lost.
        _state.update { it + (key to value) }
    }

    fun setStateAll(updates: Map<String, Any?>) {
        snapshotState.putAll(updates)
        // Keys in updates overwrite existing ones; an empty map still emits an equal new map,
        // which StateFlow does not re-emit.
        _state.update { it + updates }
    }

    fun removeState(key: String) {
        snapshotState.remove(key)
        _state.update { it - key }
    }

    override fun onCleared() {
        // Stops the VM's work before the base class clears viewModelScope.
        vm.cancel()
        super.onCleared()
    }

    internal fun getLanmerelVM(): LanmerelVM = vm

    internal fun clearForTest() = onCleared()

    companion object {
        private const val VM_GET_STATE     : Short = 0x0A00.toShort()
        private const val VM_SET_STATE     : Short = 0x0A01.toShort()
        private const val VM_OBSERVE_STATE : Short = 0x0A02.toShort()
        private const val VM_DISPATCH      : Short = 0x0A03.toShort()

        private const val TAG = "LanmerelVirtualViewModel"
        // Renaming this key makes every previously saved state unreadable on the next restore.
        const val SAVED_STATE_KEY = "lanmerel_vm_state_v1"

        // Array of any element type is accepted, but lists, maps and other objects are rejected,
        // so they live only in memory and are lost on process death.
        private fun isPersistable(value: Any?): Boolean = when (value) {
            null, is String, is Int, is Long, is Float, is Double,
            is Boolean, is IntArray, is LongArray, is FloatArray,
            is DoubleArray, is BooleanArray, is Array<*> -> true
            else -> false
        }
    }

    class Factory(
        private val bundle: LanmerelBundle,
        private val registry: CapabilityRegistry,
        private val initialExtras: Map<String, Any?> = emptyMap(),
        private val adapterRegistry: KBCAdapterRegistry = KBCAdapterRegistry(),
        private val constructorRegistry: KBCConstructorRegistry = KBCConstructorRegistry(),
        private val config: LanmerelConfig = LanmerelConfig.default(),
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Each created instance gets its own handle from the creation extras, and the
            // unchecked cast returns this class whatever modelClass asks for.
            val savedStateHandle = extras.createSavedStateHandle()
            return LanmerelVirtualViewModel(
                bundle               = bundle,
                registry             = registry,
                savedStateHandle     = savedStateHandle,
                initialExtras        = initialExtras,
                adapterRegistry      = adapterRegistry,
                constructorRegistry  = constructorRegistry,
                config               = config,
            ) as T
        }
    }
}
