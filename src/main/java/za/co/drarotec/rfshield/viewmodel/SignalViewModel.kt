/*
 * Passes the repository's app state and service-running flags to the UI, and starts or stops the
 * monitoring service with the application context.
 */
package za.co.drarotec.rfshield.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.StateFlow
import za.co.drarotec.rfshield.core.AppState
import za.co.drarotec.rfshield.core.SignalRepository
import za.co.drarotec.rfshield.service.SignalMonitorService

class SignalViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Both flows are read from the repository once, when the view model is built, rather than
     * copied.
     */
    val state: StateFlow<AppState>  = SignalRepository.state
    val running: StateFlow<Boolean> = SignalRepository.serviceRunning

    /**
     * Uses the application context, so no activity reference is passed in.
     */
    fun startMonitoring() = SignalMonitorService.start(getApplication())
    fun stopMonitoring()  = SignalMonitorService.stop(getApplication())
}
