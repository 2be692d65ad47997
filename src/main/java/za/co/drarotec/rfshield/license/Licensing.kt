package za.co.drarotec.rfshield.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Licence gate: the 7-day trial, key activation and revalidation against the licence server.
 *
 * The server starts and confirms the trial, and binds a key to one phone (activating it on a new
 * phone signs out the old one). After one online activation the stored licence runs offline: a
 * check that can't reach the server keeps it until the grace period has run out. State lives in
 * SharedPreferences.
 */
object Licensing {
    enum class TrialOutcome { ACTIVE, EXPIRED, INCONCLUSIVE }
    enum class VerifyOutcome { ACTIVE, LAPSED, REVOKED, INCONCLUSIVE }

    private const val SERVER = "https://licence.example/"
    private const val PREFS = "aegis_licence"
    private const val KEY = "key"
    private const val PAID_UNTIL = "paid_until"
    private const val VERIFIED_AT = "verified_at"
    private const val TRIAL_START = "trial_start"
    private const val TRIAL_CHECKED = "trial_checked"
    private const val DAY_MS = 86_400_000L
    private const val TRIAL_DAYS = 7
    private const val GRACE_MS = 7 * DAY_MS

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun now() = System.currentTimeMillis()

    fun storedKey(ctx: Context): String? = prefs(ctx).getString(KEY, null)

    /** This phone holds a licence from an activation, whether or not its term is paid up. */
    fun isActivated(ctx: Context) = !storedKey(ctx).isNullOrBlank()

    /** Activated, but the paid term is over. */
    fun isLapsed(ctx: Context) = isActivated(ctx) && prefs(ctx).getLong(PAID_UNTIL, 0L) < now()

    /** No confirmed check for longer than the grace period. */
    fun graceExpired(ctx: Context) = now() - prefs(ctx).getLong(VERIFIED_AT, 0L) > GRACE_MS

    fun trialChecked(ctx: Context) = prefs(ctx).getBoolean(TRIAL_CHECKED, false)

    fun trialDaysLeft(ctx: Context): Int {
        val start = prefs(ctx).getLong(TRIAL_START, 0L)
        if (start <= 0L) return 0
        val left = start + TRIAL_DAYS * DAY_MS - now()
        return if (left <= 0L) 0 else ((left + DAY_MS - 1) / DAY_MS).toInt()
    }

    fun isTrialActive(ctx: Context) = trialDaysLeft(ctx) > 0

    /** The cached state lets the app in without waiting for the server. */
    fun isUsable(ctx: Context) =
        (isActivated(ctx) && !isLapsed(ctx) && !graceExpired(ctx)) || isTrialActive(ctx)

    /** Drops the licence; the trial record stays. */
    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY).remove(PAID_UNTIL).remove(VERIFIED_AT).apply()
    }

    fun refreshTrial(ctx: Context): TrialOutcome {
        val r = post("trial", JSONObject().put("device", deviceId(ctx))) ?: return TrialOutcome.INCONCLUSIVE
        val outcome = when (r.optString("status")) {
            "active" -> TrialOutcome.ACTIVE
            "expired" -> TrialOutcome.EXPIRED
            else -> return TrialOutcome.INCONCLUSIVE
        }
        prefs(ctx).edit().putBoolean(TRIAL_CHECKED, true)
            .putLong(TRIAL_START, if (outcome == TrialOutcome.ACTIVE) r.optLong("started", now()) else 0L)
            .apply()
        return outcome
    }

    fun verify(ctx: Context): VerifyOutcome {
        val key = storedKey(ctx) ?: return VerifyOutcome.REVOKED
        val r = post("verify", JSONObject().put("key", key).put("device", deviceId(ctx)))
            ?: return VerifyOutcome.INCONCLUSIVE
        return when (r.optString("status")) {
            "active" -> { store(ctx, key, r); VerifyOutcome.ACTIVE }
            "lapsed" -> { store(ctx, key, r); VerifyOutcome.LAPSED }
            "revoked", "invalid" -> VerifyOutcome.REVOKED
            else -> VerifyOutcome.INCONCLUSIVE
        }
    }

    fun activate(ctx: Context, key: String): ActivationResult {
        val r = post("activate", JSONObject().put("key", key).put("device", deviceId(ctx)))
            ?: return ActivationResult.Network("no answer from the activation server")
        return when (r.optString("status")) {
            "active" -> { store(ctx, key, r); ActivationResult.Success }
            // The key is kept, so Unlock needs no retyping once the payment is confirmed.
            "lapsed" -> { store(ctx, key, r); ActivationResult.Lapsed }
            "revoked" -> ActivationResult.Revoked
            "invalid" -> ActivationResult.Invalid
            else -> ActivationResult.Network("unexpected answer from the activation server")
        }
    }

    private fun store(ctx: Context, key: String, r: JSONObject) {
        prefs(ctx).edit().putString(KEY, key).putLong(PAID_UNTIL, r.optLong("paid_until", 0L))
            .putLong(VERIFIED_AT, now()).apply()
    }

    private fun deviceId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** One JSON request; null when the server can't be reached or answers with an error. */
    private fun post(path: String, body: JSONObject): JSONObject? = try {
        val c = (URL(SERVER + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000; readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        if (c.responseCode !in 200..299) null
        else JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    } catch (_: Exception) { null }
}
