package za.co.drarotec.rfshield

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubHosts
import za.co.drarotec.rfshield.license.Licensing
import za.co.drarotec.rfshield.ui.ActivationScreen
import za.co.drarotec.rfshield.ui.AegisTheme

private const val DAY = 86_400_000L

/** Writes the licence state that an earlier activation or trial check would have left. */
fun storeLicence(ctx: Context, key: String? = null, paidUntil: Long = 0L, verifiedAt: Long = 0L, trialStart: Long = 0L) {
    ctx.getSharedPreferences("aegis_licence", Context.MODE_PRIVATE).edit().putString("key", key)
        .putLong("paid_until", paidUntil).putLong("verified_at", verifiedAt).putLong("trial_start", trialStart).commit()
}

@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        StubHosts.start()
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
    }

    private var scenario: ActivityScenario<*>? = null
    @After fun tearDown() { scenario?.close() }

    private fun launchAndWaitFor(text: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun firstLaunchEndsOnTrialEndedActivation() {
        launchAndWaitFor("Free trial ended")
        assertTrue(Licensing.trialChecked(ctx))
        assertFalse(Licensing.isUsable(ctx))
    }

    @Test fun typedKeyIsRefusedAndBlankKeyAsksForOne() {
        launchAndWaitFor("Free trial ended")
        compose.onNodeWithText("Activate").performClick()
        compose.onNodeWithText("Enter your activation key.").assertIsDisplayed()
        compose.onNodeWithText("Activation key").performTextInput("   ")
        compose.onNodeWithText("Activate").performClick()
        compose.onNodeWithText("Enter your activation key.").assertIsDisplayed()

        compose.onNodeWithText("Activation key").performTextInput("aegis-0000")
        compose.onNodeWithText("Activate").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Invalid key", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertNull(Licensing.storedKey(ctx))
    }

    @Test fun payPalOpensThePayPage() {
        launchAndWaitFor("Free trial ended")
        compose.onNodeWithText("R49/mo", substring = true).performClick()
        val intent = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://pay.example/subscribe", intent.dataString)
    }

    @Test fun revokedLicenceIsClearedAndLockedAtLaunch() {
        storeLicence(ctx, key = "AEGIS-1111", paidUntil = now + 30 * DAY, verifiedAt = now)
        assertTrue(Licensing.isUsable(ctx))
        launchAndWaitFor("Activate this device")
        assertNull(Licensing.storedKey(ctx))
        assertFalse(Licensing.isUsable(ctx))
    }

    @Test fun lapsedLicenceShowsPaymentDueWithStoredKey() {
        storeLicence(ctx, key = "AEGIS-2222", paidUntil = now - DAY, verifiedAt = now - DAY)
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { AegisTheme { ActivationScreen(onActivated = {}) } }
        }
        compose.onNodeWithText("Payment due").assertIsDisplayed()
        compose.onNodeWithText("AEGIS-2222").assertIsDisplayed()
        compose.onNodeWithText("I've paid - Unlock").assertIsDisplayed()
    }

    @Test fun gateRules() {
        // Trial days round up, and a trial never confirmed has none.
        assertEquals(0, Licensing.trialDaysLeft(ctx))
        storeLicence(ctx, trialStart = now - 5 * DAY - 3_600_000L)
        assertEquals(2, Licensing.trialDaysLeft(ctx))
        assertTrue(Licensing.isUsable(ctx))
        storeLicence(ctx, trialStart = now - 7 * DAY - 1)
        assertFalse(Licensing.isTrialActive(ctx))

        // Grace: an unconfirmed licence stays usable for a week after its last confirmed check.
        storeLicence(ctx, key = "K", paidUntil = now + 30 * DAY, verifiedAt = now - 6 * DAY)
        assertFalse(Licensing.graceExpired(ctx))
        assertTrue(Licensing.isUsable(ctx))
        storeLicence(ctx, key = "K", paidUntil = now + 30 * DAY, verifiedAt = now - 8 * DAY)
        assertTrue(Licensing.graceExpired(ctx))
        assertFalse(Licensing.isUsable(ctx))

        // Lapsed keeps the key but is not usable; clear drops it.
        storeLicence(ctx, key = "K", paidUntil = now - 1, verifiedAt = now)
        assertTrue(Licensing.isLapsed(ctx))
        assertFalse(Licensing.isUsable(ctx))
        assertTrue(Licensing.isActivated(ctx))
        Licensing.clear(ctx)
        assertFalse(Licensing.isActivated(ctx))
        assertFalse(Licensing.isLapsed(ctx))
    }
}
