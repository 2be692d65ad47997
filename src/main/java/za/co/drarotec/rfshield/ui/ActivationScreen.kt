/*
 * Renders the unlock screen and runs activation: the user either opens the subscription page in
 * another app or submits a key, which Licensing.activate checks off the main thread. Three pieces
 * of Compose state (key, busy and msg) tie the parts together. activate() sets busy while the
 * check runs, which disables the controls and swaps the Activate label for a spinner. It then
 * either writes msg from the ActivationResult or calls onActivated. A lapsed flag picks the
 * wording, pre-fills the field and relabels the buttons.
 */
package za.co.drarotec.rfshield.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.drarotec.rfshield.license.ActivationResult
import za.co.drarotec.rfshield.license.Licensing

/**
 * Target of openPayPal's ACTION_VIEW intent; the page opens outside this screen, so a payment only
 * takes effect here when the user taps the unlock button.
 */
private const val PAY_URL = "https://pay.example/subscribe"

/**
 * Activation - shown when the app isn't licensed on this device (trial
 * ended, not activated yet, or the subscription lapsed). Activation needs
 * the internet once; after that the app runs fully offline.
 *
 * Two ways in:
 *  1. "Subscribe with PayPal" - opens the PayPal subscription page.
 *  2. Enter an activation key - or unlock with the key already on file.
 */
@Composable
fun ActivationScreen(onActivated: () -> Unit, trialEnded: Boolean = false) {
    val context = LocalContext.current
    // activate() launches its licence check in this scope, which is tied to the composition. The
    // lapsed value below is remembered without keys, so it is read once when the screen enters
    // composition and stays fixed even after a Lapsed result.
    val scope = rememberCoroutineScope()

    // True when this phone was activated before (a stored key) yet is out
    // of date - i.e. the subscription simply wasn't confirmed paid yet.
    val lapsed = remember { Licensing.isLapsed(context) && !Licensing.storedKey(context).isNullOrBlank() }

    // When lapsed, pre-fill the stored key so "Unlock" is one tap - the
    // customer never retypes their key just because PayPal was a few
    // seconds slow to confirm.
    var key by remember { mutableStateOf(if (lapsed) Licensing.storedKey(context) ?: "" else "") }
    // Set only while Licensing.activate runs; every interactive control reads it, so a second tap
    // cannot start a parallel activation.
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line and the field's error state; any non-null text, including the
    // blank-key prompt, shows both.
    var msg by remember { mutableStateOf<String?>(null) }

    // runCatching discards any exception from startActivity, such as there being no app to handle
    // the link, so a failed open leaves the screen unchanged and shows no message.
    fun openPayPal() {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PAY_URL)))
        }
    }

    // Validates the key, sets busy, then runs Licensing.activate on the IO dispatcher and resumes
    // in the composition's scope to update state. Leaving the screen cancels the job, so
    // onActivated is then not called.
    fun activate() {
        // A key typed as " ABCD-1234 " is sent as "ABCD-1234"; an all-space key counts as blank
        // and never reaches the licence check.
        val k = key.trim()
        if (k.isBlank()) { msg = "Enter your activation key."; return }
        // Clearing msg removes the previous error so it does not linger beside the spinner.
        busy = true; msg = null
        scope.launch {
            val r = withContext(Dispatchers.IO) { Licensing.activate(context, k) }
            // busy is cleared before branching, so every outcome re-enables the controls.
            busy = false
            // Only Success hands control to the caller; each failure keeps the user here with a
            // message, and the Lapsed text names whichever button label this screen currently
            // shows.
            when (r) {
                is ActivationResult.Success -> onActivated()
                is ActivationResult.Lapsed ->
                    msg = "Payment not confirmed yet. Once PayPal confirms (usually " +
                          "under a minute), tap ${if (lapsed) "Unlock" else "Activate"} again."
                is ActivationResult.Revoked ->
                    msg = "This licence has been revoked - contact support@shop.example."
                is ActivationResult.Invalid ->
                    msg = "Invalid key. Check the key on your purchase page."
                is ActivationResult.Network ->
                    msg = "Couldn't reach the activation server. Check your connection " +
                          "and try again. You need internet once to activate."
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Bg) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("AEGIS RF-SHIELD", color = Aegis,
                 style = MaterialTheme.typography.titleLarge, fontSize = 24.sp)
            Spacer(Modifier.height(8.dp))
            // lapsed is tested first, so a lapsed device with a stored key gets the payment-due
            // text even when the caller also passes trialEnded = true.
            when {
                // Previously activated, subscription lapsed - this is a billing
                // nudge, not a new activation. Same key unlocks it.
                lapsed -> {
                    Text("Payment due", color = Danger,
                         style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    Text("Your R49/month subscription has lapsed. Renew with PayPal " +
                         "to keep using Aegis RF-Shield - it unlocks automatically once " +
                         "your payment is confirmed.", color = TextDim,
                         textAlign = TextAlign.Center,
                         style = MaterialTheme.typography.bodyMedium)
                }
                // The 7-day free trial has run out - a new purchase / activation.
                trialEnded -> {
                    Text("Free trial ended", color = Danger,
                         style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    Text("Your 7-day free trial has ended. Subscribe with PayPal to " +
                         "keep using Aegis RF-Shield - enter the activation key you " +
                         "receive to unlock this phone.", color = TextDim,
                         textAlign = TextAlign.Center,
                         style = MaterialTheme.typography.bodyMedium)
                }
                // Otherwise - not yet activated on this device.
                else -> {
                    Text("Activate this device", color = Color(0xFFE6E6E6),
                         style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    Text("Connect to the internet to start your free 7-day trial - or " +
                         "enter an activation key from your purchase to unlock this phone.",
                         color = TextDim, textAlign = TextAlign.Center,
                         style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(22.dp))

            // Only opens the payment page and never activates, so unlocking always goes through
            // the key button below.
            Button(
                onClick = { openPayPal() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Aegis, contentColor = Color.Black),
            ) {
                Text(
                    if (lapsed) "Pay with PayPal \u2192"
                    else "Subscribe with PayPal - R49/mo \u2192"
                )
            }

            Spacer(Modifier.height(18.dp))

            // onValueChange uppercases each edit, so pasted lowercase keys end up in capitals like
            // keyboard input, while the pre-filled stored key is shown as stored. Any edit also
            // clears msg and the error state.
            OutlinedTextField(
                value = key,
                onValueChange = { if (!busy) { key = it.uppercase(); msg = null } },
                label = { Text("Activation key") },
                singleLine = true,
                enabled = !busy,
                isError = msg != null,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth(),
            )
            msg?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Danger,
                     textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(16.dp))
            OutlinedButton(
                onClick = { activate() }, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                // The spinner replaces the label for as long as busy is true, and enabled = !busy
                // keeps the button from being pressed again until the result arrives.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp,
                        color = Aegis)
                } else {
                    Text(if (lapsed) "I've paid - Unlock" else "Activate")
                }
            }

            Spacer(Modifier.height(20.dp))
            Text(
                if (lapsed) "After paying, give PayPal a few seconds, then tap Unlock. " +
                            "Your key is remembered - no need to re-enter it."
                else "Activation needs internet once. After that the app runs fully offline.",
                color = TextDim, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall)
            // The new-phone warning is hidden for lapsed devices, which reuse the key already
            // stored here.
            if (!lapsed) {
                Spacer(Modifier.height(6.dp))
                Text("Using your key on a new phone later signs out your old one.",
                     color = TextDim, textAlign = TextAlign.Center,
                     style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
