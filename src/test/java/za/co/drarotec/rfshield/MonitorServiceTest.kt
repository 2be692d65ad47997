/*
 * Runs SignalMonitorService as the view model starts it and feeds it radio readings through
 * Robolectric shadows. The readings are one Wi-Fi scan result, one registered LTE cell and a GNSS
 * status with six GPS satellites. Each test sets signals, calls start() and then advances the main
 * looper one second per tick, reading results from SignalRepository. The stop test shows that
 * destroying the service resets SignalRepository to an empty AppState.
 */
package za.co.drarotec.rfshield

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.WifiScanResultBuilder
import za.co.drarotec.rfshield.core.AppState
import za.co.drarotec.rfshield.core.DetectionPrefs
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.SignalRepository
import za.co.drarotec.rfshield.core.ThreatLevel
import za.co.drarotec.rfshield.service.SignalMonitorService
import za.co.drarotec.rfshield.viewmodel.SignalViewModel

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = SignalViewModel(app)
    /**
     * Kept so tearDown can destroy a service a test left running.
     */
    private var service: ServiceController<SignalMonitorService>? = null

    @Before fun setUp() {
        // Both permissions are granted before any service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        // Healthy defaults that every test starts from.
        signals(wifiDbm = -50, lteRsrp = -80)
    }

    @After fun tearDown() { service?.destroy() }

    /** What the radios hear: one 2.4 GHz access point (null: none) and one registered LTE cell. */
    private fun signals(wifiDbm: Int?, lteRsrp: Int) {
        // listOfNotNull turns a null strength into an empty scan, so no access point is heard.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(listOfNotNull(
            wifiDbm?.let { WifiScanResultBuilder().setFrequency(2437).setRssi(it).build() }))
        val cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(lteRsrp).build()).build()
        // The cell is given both to the polled cell list and to the cell-info callbacks.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply { setAllCellInfo(listOf(cell)); setCallbackCellInfos(listOf(cell)) }
    }

    /** Starts the service the way Android does once the view model asks for it. */
    private fun start(): SignalMonitorService {
        vm.startMonitoring()
        val intent = shadowOf(app).nextStartedService
        // The view model must have asked for this service; the same intent is then used to build
        // it.
        assertEquals(SignalMonitorService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(SignalMonitorService::class.java, intent).create().startCommand(0, 1)
        val sats = GnssStatus.Builder().apply {
            // Six satellites, of which numbers 1 to 4 are used in the fix, giving "4/6 sats".
            for (sv in 1..6) addSatellite(GnssStatus.CONSTELLATION_GPS, sv, 40f, 45f, 0f, true, true, sv <= 4, false, 0f, false, 0f)
        }.build()
        // Sent after create so the listener the service registered receives it.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateGnssStatus(sats)
        return service!!.get()
    }

    private fun ticks(n: Int) = repeat(n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(30) // the cell callbacks arrive on the monitor's own thread
    }

    /**
     * Throws if no snapshot exists yet or the radio is absent.
     */
    private fun reading(id: RadioId) = SignalRepository.state.value.snapshot!!.radios.getValue(id)

    @Test fun readingsReachTheStateUnderAForegroundNotification() {
        val svc = start()
        ticks(3)
        assertTrue(SignalRepository.serviceRunning.value)
        assertEquals("-50 dBm", reading(RadioId.WIFI_24).primary)
        assertEquals("-80 dBm", reading(RadioId.CELL_MODERN).primary)
        assertEquals("4/6 sats", reading(RadioId.GPS).primary)
        // The service runs in the foreground under this notification id and icon.
        assertEquals(7001, shadowOf(svc).lastForegroundNotificationId)
        assertEquals(R.drawable.ic_radar, shadowOf(svc).lastForegroundNotification.smallIcon.resId)
    }

    @Test fun bandSwitchedOffInSettingsIsReportedDisabledOnTheNextTick() {
        start()
        ticks(2)
        assertTrue(reading(RadioId.WIFI_24).available)
        // Only the preference changes; the service must pick it up on its own.
        DetectionPrefs.set(app, DetectionPrefs.WIFI, false)
        ticks(1)
        for (id in listOf(RadioId.WIFI_24, RadioId.WIFI_5)) {
            // Both Wi-Fi bands follow the one WIFI switch.
            assertTrue(reading(id).disabled)
            assertFalse(reading(id).available)
        }
        // Other bands keep reporting.
        assertTrue(reading(RadioId.CELL_MODERN).available)
    }

    @Test fun twoBandsCollapsingAfterHealthyReadingsIsBroadbandJamming() {
        start()
        // Three healthy ticks give the service readings to compare against.
        ticks(3)
        // Wi-Fi disappears and LTE drops from -80 to -125 dBm at the same moment.
        signals(wifiDbm = null, lteRsrp = -125)
        ticks(3)
        val state = SignalRepository.state.value
        assertEquals(ThreatLevel.JAMMING, state.threat)
        // The message is passed as the assertion text, so a failure shows what was reported.
        assertTrue(state.message, state.message.startsWith("BROADBAND JAMMER: 2 bands"))
    }

    @Test fun stopClearsTheStateAndRunningFlag() {
        start()
        ticks(2)
        vm.stopMonitoring()
        // stopMonitoring only asks Android to stop the service.
        assertEquals(SignalMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The test destroys the service itself; clearing the field stops tearDown from destroying
        // it a second time.
        service!!.destroy(); service = null
        assertFalse(SignalRepository.serviceRunning.value)
        assertEquals(AppState(), SignalRepository.state.value)
    }
}
