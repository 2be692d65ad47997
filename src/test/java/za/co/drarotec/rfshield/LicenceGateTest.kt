/*
 * Checks the licence gate against the licence.example host run by StubHosts, which answers every
 * trial, activation and verify request with a refusal. Tests either launch MainActivity or render
 * ActivationScreen alone, then read the screen through Screen. gateRules instead calls Licensing
 * directly on preferences written by storeLicence. Each test starts from the empty preferences
 * Robolectric gives it, so any licence state a test needs is written before the first launch or
 * call.
 */
package za.co.drarotec.rfshield

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubHosts
import za.co.drarotec.rfshield.license.Licensing
import za.co.drarotec.rfshield.ui.ActivationScreen
import za.co.drarotec.rfshield.ui.AegisTheme

/**
 * One day in milliseconds, the unit of every stored licence time.
 */
const val DAY = 86_400_000L

/** Writes the licence state that an earlier activation or trial check would have left. */
fun storeLicence(ctx: Context, key: String? = null, paidUntil: Long = 0L, verifiedAt: Long = 0L, trialStart: Long = 0L) {
    // Each call writes all four fields, so it replaces any earlier state; a null key is removed
    // rather than stored. commit() writes at once, so the next Licensing read sees the values.
    ctx.getSharedPreferences("aegis_licence", Context.MODE_PRIVATE).edit().putString("key", key)
        .putLong("paid_until", paidUntil).putLong("verified_at", verifiedAt).putLong("trial_start", trialStart).commit()
}

/**
 * setup() takes the activity through create, start and resume before Screen reads it; UpdateTest
 * launches the same way.
 */
fun launchMain(): Screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())

@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    // Read once per test, so every stored offset is measured from this instant; gateRules' cases a
    // millisecond past a limit stay past it however slowly the test runs.
    private val now = System.currentTimeMillis()

    // The server starts only on the first call in the JVM; later calls return at once.
    @Before fun setUp() = StubHosts.start()

    // With nothing stored, the app asks for a trial and is told it has expired.
    @Test fun firstLaunchEndsOnTrialEndedActivation() {
        launchMain().waitFor("Free trial ended")
        // The trial check is recorded even though it refused.
        assertTrue(Licensing.trialChecked(ctx))
        assertFalse(Licensing.isUsable(ctx))
    }

    @Test fun typedKeyIsRefusedAndBlankKeyAsksForOne() {
        val screen = launchMain()
        screen.waitFor("Free trial ended")
        screen.type("Activation key", "   ")
        screen.click("Activate")
        // Answered at once: no request is made for a blank key.
        assertTrue(screen.has("Enter your activation key."))

        screen.type("Activation key", "aegis-0000")
        // Lowercase input is shown upper-cased.
        assertTrue(screen.has("AEGIS-0000"))
        screen.click("Activate")
        // The server answers "invalid", so no key may be kept.
        screen.waitFor("Invalid key. Check the key on your purchase page.")
        assertNull(Licensing.storedKey(ctx))
    }

    @Test fun payPalOpensThePayPage() {
        val screen = launchMain()
        screen.waitFor("Free trial ended")
        screen.click("Subscribe with PayPal - R49/mo →")
        // The tap hands a VIEW intent for the pay page to another activity instead of opening it
        // in the app.
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://pay.example/subscribe", intent.dataString)
    }

    @Test fun revokedLicenceIsClearedAndLockedAtLaunch() {
        storeLicence(ctx, key = "AEGIS-1111", paidUntil = now + 30 * DAY, verifiedAt = now)
        // Paid for 30 days and checked just now, so the licence counts as usable before any
        // launch.
        assertTrue(Licensing.isUsable(ctx))
        // Launch verifies the key, the server answers "revoked", and the app drops the key and
        // asks for activation.
        launchMain().waitFor("Activate this device")
        assertNull(Licensing.storedKey(ctx))
        assertFalse(Licensing.isUsable(ctx))
    }

    @Test fun lapsedLicenceShowsPaymentDueWithStoredKey() {
        storeLicence(ctx, key = "AEGIS-2222", paidUntil = now - DAY, verifiedAt = now - DAY)
        // ActivationScreen runs on a bare ComponentActivity, so only the screen's own reading of
        // the stored licence decides what it shows.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AegisTheme { ActivationScreen(onActivated = {}) } }
        val screen = Screen(activity)
        screen.waitFor("Payment due")
        // A lapsed licence keeps its key, so the screen can offer to unlock it again after
        // payment.
        assertTrue(screen.has("AEGIS-2222"))
        assertTrue(screen.has("I've paid - Unlock"))
    }

    @Test fun gateRules() {
        // Trial days round up, and a trial never confirmed has none.
        assertEquals(0, Licensing.trialDaysLeft(ctx))
        // 5 days 1 hour used of a 7-day trial leaves 1 day 23 hours, which rounds up to 2.
        storeLicence(ctx, trialStart = now - 5 * DAY - 3_600_000L)
        assertEquals(2, Licensing.trialDaysLeft(ctx))
        assertTrue(Licensing.isUsable(ctx))
        // One millisecond past seven days ends the trial.
        storeLicence(ctx, trialStart = now - 7 * DAY - 1)
        assertFalse(Licensing.isTrialActive(ctx))

        // Grace: an unconfirmed licence stays usable for a week after its last confirmed check.
        storeLicence(ctx, key = "K", paidUntil = now + 30 * DAY, verifiedAt = now - 6 * DAY)
        // Six days since the last confirmed check is inside the week.
        assertFalse(Licensing.graceExpired(ctx))
        assertTrue(Licensing.isUsable(ctx))
        // Eight days is past it, and the unexpired payment no longer helps.
        storeLicence(ctx, key = "K", paidUntil = now + 30 * DAY, verifiedAt = now - 8 * DAY)
        assertTrue(Licensing.graceExpired(ctx))
        assertFalse(Licensing.isUsable(ctx))

        // Lapsed keeps the key but is not usable; clear drops it.
        storeLicence(ctx, key = "K", paidUntil = now - 1, verifiedAt = now)
        // Paid time ran out a millisecond ago.
        assertTrue(Licensing.isLapsed(ctx))
        assertFalse(Licensing.isUsable(ctx))
        // The key is still stored, so the device counts as activated though not usable.
        assertTrue(Licensing.isActivated(ctx))
        Licensing.clear(ctx)
        assertFalse(Licensing.isActivated(ctx))
        assertFalse(Licensing.isLapsed(ctx))
    }
}
