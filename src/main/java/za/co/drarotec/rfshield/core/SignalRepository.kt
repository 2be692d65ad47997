/*
 * Singleton holding the latest AppState and the service-running flag as read-only StateFlows for
 * collectors, updated through publish and setRunning.
 */
package za.co.drarotec.rfshield.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SignalRepository {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val _running = MutableStateFlow(false)
    val serviceRunning: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Collectors see no new emission when the value equals the current state, since StateFlow
     * skips equal updates.
     */
    fun publish(state: AppState) { _state.value = state }
    fun setRunning(running: Boolean) {
        _running.value = running
        if (!running) _state.value = AppState()  // clear on stop
    }
}
