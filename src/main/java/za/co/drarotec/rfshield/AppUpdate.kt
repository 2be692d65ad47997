/*
 * Checks a remote JSON manifest for a version code above the installed one, downloads the APK into
 * the app cache while reporting progress, and hands it to the system installer. Callers chain
 * check, then download with the returned url, then install with the returned File. Every failure
 * ends as a false, null or empty result instead of a thrown exception.
 */
package za.co.drarotec.rfshield

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** In-app updater: checks aegis-latest.json for a newer APK, then downloads +
 *  hands it to the system installer. No-op/false unless it's a newer build on
 *  the trusted host. */
object AppUpdate {
    private const val LATEST_URL = "https://downloads.example/aegis-latest.json"
    private const val FALLBACK_DOWNLOAD = "https://downloads.example/aegis"
    data class Info(val available: Boolean, val url: String)

    fun check(installedCode: Int): Info = try {
        // timestamp query defeats intermediate caches
        val c = (URL(LATEST_URL + "?t=" + System.currentTimeMillis()).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        if (c.responseCode !in 200..299) Info(false, "")
        else {
            // An empty or non-JSON body makes JSONObject throw, which the catch turns into
            // Info(false, "").
            val o = JSONObject(c.inputStream?.bufferedReader()?.use { it.readText() } ?: "")
            // A missing code reads as 0, so the update is reported only when the manifest's code
            // is strictly greater than installedCode.
            val code = o.optInt("code", 0)
            val url = o.optString("url", FALLBACK_DOWNLOAD).ifBlank { FALLBACK_DOWNLOAD }
            Info(code > installedCode, url)
        }
    } catch (_: Exception) { Info(false, "") }

    /** Download the APK to cache, reporting 0..100. */
    fun download(ctx: Context, url: String, onProgress: (Int) -> Unit): File? { return try {
        val uri = Uri.parse(url)
        // Only https URLs on that exact host (case-insensitive) are fetched; anything else returns
        // null before connecting.
        if (uri.scheme != "https" || !uri.host.equals("downloads.example", ignoreCase = true)) return null
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000; readTimeout = 90000
            setRequestProperty("Accept", "application/vnd.android.package-archive")
        }
        if (c.responseCode !in 200..299) return null
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val partial = File(dir, "aegis-update.apk.part"); val apk = File(dir, "aegis-update.apk")
        // Stale files are cleared first; writing to the .part name and renaming afterwards keeps
        // an unfinished download from ever carrying the final name.
        partial.delete(); apk.delete()
        val total = c.contentLengthLong; var done = 0L; var last = -1
        c.inputStream.use { ins -> partial.outputStream().use { out ->
            val buf = ByteArray(64 * 1024); var n: Int
            while (ins.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n); done += n
                // With an unknown length, total is -1 and only the final 100 is reported. Example:
                // 32768 of 65536 bytes gives 50, sent once per change.
                if (total > 0) { val p = (done * 100L / total).toInt().coerceIn(0, 100); if (p != last) { onProgress(p); last = p } }
            }
        } }
        if (!partial.renameTo(apk)) return null
        onProgress(100); apk
    } catch (_: Exception) { null } }

    /** Hand the downloaded APK to the system package installer. */
    fun install(ctx: Context, apk: File): Boolean = try {
        // getUriForFile throws when no provider with this authority covers the file; the catch
        // returns false.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".updates", apk)
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.also { ctx.startActivity(it) }
        true
    } catch (_: Exception) { false }
}
