package za.co.drarotec.rfshield

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.drarotec.rfshield.license.Licensing
import za.co.drarotec.rfshield.service.SignalMonitorService
import za.co.drarotec.rfshield.ui.ActivationScreen
import za.co.drarotec.rfshield.ui.DashboardScreen
import za.co.drarotec.rfshield.ui.PermissionGate
import za.co.drarotec.rfshield.ui.RadarScreen
import za.co.drarotec.rfshield.ui.SettingsScreen
import za.co.drarotec.rfshield.ui.UpdateBanner
import za.co.drarotec.rfshield.ui.AegisTheme
import za.co.drarotec.rfshield.viewmodel.SignalViewModel

class MainActivity : ComponentActivity() {

    /**
     * Only fine location gates entry. The other permissions just set `limitedPerms`, and the app
     * runs without them.
     */
    private fun hasCorePerms() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasAllPerms() = requiredPerms().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun requiredPerms(): Array<String> {
        val p = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
        )
        // These permissions only exist from the release that gates them, so older devices never
        // ask for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) p.add(Manifest.permission.BLUETOOTH_SCAN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            p.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return p.toTypedArray()
    }

    // A permanently-denied request can't raise the system dialog - send the user to the app's
    // settings page instead. If that can't be opened, nothing happens and the gate stays up.
    private fun openAppSettings() {
        // If no settings activity can handle the intent, the failure is swallowed here.
        runCatching {
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on only while this activity's window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            AegisTheme {
                val vm: SignalViewModel = viewModel()
                val state by vm.state.collectAsStateWithLifecycle()
                // Activation gate:
                //  - if the cached licence/trial is usable, trust it instantly and revalidate in background;
                //  - otherwise block on `checking` until the startup licence check has finished.
                var activated by rememberSaveable { mutableStateOf(Licensing.isUsable(this)) }
                // These start as complements. A usable cached licence skips the blank screen,
                // because `checking` only blocks while `activated` is false.
                var checking by rememberSaveable { mutableStateOf(!Licensing.isUsable(this)) }
                // The trial genuinely ENDED (vs never-licensed-but-still-trialling). Drives the
                // activation screen's expired wording.
                var expired by rememberSaveable { mutableStateOf(false) }

                // Permission states.
                var granted by remember { mutableStateOf(hasCorePerms()) }
                var deniedForever by remember { mutableStateOf(false) }
                // True while any optional permission is missing, which lets the dashboard offer to
                // request the rest.
                var limitedPerms by remember { mutableStateOf(!hasAllPerms()) }
                // The saved value survives rotation. Any value other than "radar" or "settings"
                // falls through to the dashboard.
                var screen by rememberSaveable { mutableStateOf("dashboard") } // dashboard | radar | settings
                var updateUrl by rememberSaveable { mutableStateOf<String?>(null) }
                // Not saved: a rotation cancels the running download, so the banner starts over.
                var updateProgress by remember { mutableStateOf<Int?>(null) }
                var updateError by rememberSaveable { mutableStateOf<String?>(null) }
                val scope = rememberCoroutineScope()
                val launcher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { _ ->
                    granted = hasCorePerms()
                    limitedPerms = !hasAllPerms()
                    // After a denial, a false rationale flag means the system will not show the
                    // dialog again, so the gate switches to opening settings.
                    if (granted) vm.startMonitoring()
                    else deniedForever = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                // Once activated, request permissions if we don't have them yet, else start.
                // (Fires on activation transitions; permission results are tracked above.)
                LaunchedEffect(activated) {
                    // Keyed only on `activated`, this reads `granted` as it stands when activation
                    // changes. Later grants start monitoring from the permission result callback
                    // instead.
                    if (activated) {
                        if (granted) vm.startMonitoring() else launcher.launch(requiredPerms())
                    }
                }
                // Back from the app's settings page: a grant made there drops the gate.
                LifecycleResumeEffect(Unit) {
                    if (!granted && hasCorePerms()) {
                        granted = true
                        if (activated) vm.startMonitoring()
                    }
                    limitedPerms = !hasAllPerms()
                    onPauseOrDispose { }
                }
                // On launch: without an activated licence, run the trial check; with one,
                // revalidate the licence. Either way `checking` ends afterwards.
                LaunchedEffect(Unit) {
                    if (!Licensing.isActivated(this@MainActivity)) {
                        when (withContext(Dispatchers.IO) { Licensing.refreshTrial(this@MainActivity) }) {
                            Licensing.TrialOutcome.ACTIVE -> activated = true
                            Licensing.TrialOutcome.EXPIRED -> {
                                activated = false
                                expired = true
                            }
                            Licensing.TrialOutcome.INCONCLUSIVE -> {
                                // Server unconfirmed: let a locally active trial run; otherwise only
                                // call it "trial ended" if a trial check was ever confirmed.
                                if (Licensing.isTrialActive(this@MainActivity)) {
                                    activated = true
                                } else {
                                    activated = false
                                    // Without a confirmed trial check, this stays false and the
                                    // screen shows the never-activated wording instead of "trial
                                    // ended".
                                    expired = Licensing.trialChecked(this@MainActivity)
                                }
                            }
                        }
                        // Nudge as a customer nears the end of their trial: a single toast, only
                        // in the final 3 days, only while in the local trial, and only if we're in at all.
                        val trialDays = Licensing.trialDaysLeft(this@MainActivity)
                        // Day 0 is excluded, so the toast appears only with 1, 2 or 3 days left,
                        // once per launch.
                        if (activated && Licensing.isTrialActive(this@MainActivity) && trialDays in 1..3) {
                            // With 1 day this reads "1 day left"; with 3 it reads "3 days left".
                            val word = if (trialDays == 1) "" else "s"
                            Toast.makeText(
                                this@MainActivity,
                                "Free trial: $trialDays day$word left — subscribe to keep Aegis",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        // An existing licence: revalidate in the background and drop it if it is
                        // no longer valid.
                        when (withContext(Dispatchers.IO) { Licensing.verify(this@MainActivity) }) {
                            Licensing.VerifyOutcome.ACTIVE -> activated = true
                            // Paid term run out: stop monitoring and drop the activation.
                            Licensing.VerifyOutcome.LAPSED -> {
                                // A lapsed term keeps the stored licence and only drops
                                // activation. A revoked one below also clears it.
                                vm.stopMonitoring(); activated = false
                            }
                            Licensing.VerifyOutcome.REVOKED -> {
                                Licensing.clear(this@MainActivity); vm.stopMonitoring(); activated = false
                            }
                            // An unreachable or unclear check keeps the activation until the grace
                            // period has run out.
                            Licensing.VerifyOutcome.INCONCLUSIVE ->
                                if (Licensing.graceExpired(this@MainActivity)) {
                                    vm.stopMonitoring(); activated = false
                                }
                        }
                    }
                    // This sits after both branches, so every trial or licence outcome ends the
                    // blank holding screen.
                    checking = false
                }
                // Check for an app update (drives the update banner).
                LaunchedEffect(Unit) {
                    val info = withContext(Dispatchers.IO) { AppUpdate.check(BuildConfig.VERSION_CODE) }
                    if (info.available) updateUrl = info.url
                }
                // Back must leave a sub-screen rather than exit the app: on Radar or Settings,
                // back returns to the dashboard.
                BackHandler(enabled = granted && screen != "dashboard") { screen = "dashboard" }
                Box(Modifier.fillMaxSize()) {
                    when {
                        // Still checking without a usable licence: show an empty surface so nobody
                        // slips in before the check resolves.
                        checking && !activated -> Box(Modifier.fillMaxSize())
                        // The activation gate sits BEFORE the permission prompt: activate first,
                        // then Aegis asks for location.
                        !activated -> ActivationScreen({ activated = true }, expired)
                        // The order of these branches is the order of the gates: licence check,
                        // then activation, then permissions, then content.
                        !granted -> PermissionGate(
                            deniedForever,
                            {
                                // Permanently denied → the system dialog can't re-appear, so open
                                // settings instead; otherwise (re)request. Keeps the gate up until
                                // access is actually granted (the onResult branch, or the resume
                                // after settings, drops it).
                                if (deniedForever) openAppSettings() else launcher.launch(requiredPerms())
                            }
                        )
                        screen == "radar" -> RadarScreen(state, onBack = { screen = "dashboard" })
                        screen == "settings" -> SettingsScreen(onBack = { screen = "dashboard" })
                        else -> DashboardScreen(
                            status = state,
                            onMap = { screen = "radar" },
                            onQuit = {
                                // Truly close the app: cancel the notification, stop the engine,
                                // and finish() the activity.
                                NotificationManagerCompat.from(this@MainActivity)
                                    .cancel(SignalMonitorService.NOTIFICATION_ID)
                                vm.stopMonitoring()
                                finish()
                            },
                            onSettings = { screen = "settings" },
                            limitedPerms = limitedPerms,
                            onEnablePerms = { launcher.launch(requiredPerms()) }
                        )
                    }
                    // App-update banner overlay; download progress and errors surface here.
                    updateUrl?.let { url ->
                        UpdateBanner(
                            modifier = Modifier.align(Alignment.TopCenter),
                            progress = updateProgress,
                            error = updateError,
                            onUpdate = {
                                if (updateProgress == null) {
                                    // Setting progress to 0 before launching closes the null check
                                    // above, so repeat taps while a download runs start nothing.
                                    // Clearing the old error first stops the banner from showing a
                                    // stale failure next to live progress.
                                    updateError = null
                                    updateProgress = 0
                                    scope.launch {
                                        val file = withContext(Dispatchers.IO) {
                                            // The callback comes from the IO thread, so each
                                            // percentage is posted to the UI thread before it
                                            // touches Compose state.
                                            AppUpdate.download(this@MainActivity, url) { p ->
                                                runOnUiThread { updateProgress = p }
                                            }
                                        }
                                        // Failure resets progress to null, which reopens the guard
                                        // so the next tap retries. After a successful hand-off to
                                        // the installer, progress stays set and further taps do
                                        // nothing.
                                        if (file == null) {
                                            updateProgress = null
                                            updateError = "Download failed - tap to retry"
                                        } else if (!AppUpdate.install(this@MainActivity, file)) {
                                            updateProgress = null
                                            updateError = "Could not open the installer - tap to retry"
                                        }
                                    }
                                }
                            },
                            onDismiss = { updateUrl = null },
                        )
                    }
                }
            }
        }
    }
}
