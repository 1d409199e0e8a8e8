/*
 * Runs a demo session that stands in for real login, backup and restore. A demo login sets a flag
 * in its own private preferences file and fills SecurePreferences with fixed user details, and
 * isDemoMode reads that flag back. The two simulate functions are suspend functions that only emit
 * status text and progress percentages with delays, while saveDemoBackupEntry writes a made-up
 * BackupEntry to the Room database so the backup list has something to restore.
 */
package com.cyridor.app.demo

import android.content.Context
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Central helper for demo mode.
 *
 * Logging in with:
 *   Phone  = 0000000000
 *   OTP    = 000000
 *
 * starts a local demo session.
 * All backup/restore flows simulate a normal happy-path cycle.
 */
object DemoHelper {

    /**
     * The demo flag lives in this separate preferences file, not in SecurePreferences, so clearing
     * it does not touch the stored login data.
     */
    private const val PREF_NAME           = "cyridor_demo_prefs"
    private const val KEY_IS_DEMO_SESSION = "is_demo_session"

    private const val DEMO_PHONE_NUMBER = "0000000000"   // also accepts "+910000000000" etc.
    const val DEMO_OTP          = "000000"
    const val DEMO_USERNAME     = "demo_user"
    const val DEMO_FIRST_NAME   = "Demo"

    // ── Public state ──────────────────────────────────────────────────────────

    fun isDemoMode(context: Context): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_IS_DEMO_SESSION, false)

    fun isDemoPhone(phoneNumber: String): Boolean {
        // Every non-digit is removed before comparing, so "+91 00000-00000" becomes "910000000000"
        // and passes the suffix check below.
        val stripped = phoneNumber.replace("[^0-9]".toRegex(), "")
        return stripped == DEMO_PHONE_NUMBER || stripped.endsWith(DEMO_PHONE_NUMBER)
    }

    /**
     * Surrounding whitespace is ignored, so " 000000 " is accepted.
     */
    fun isDemoOtp(code: String) = code.trim() == DEMO_OTP

    // ── Session control ───────────────────────────────────────────────────────

    fun performDemoLogin(context: Context) {
        // apply() writes in the background, but isDemoMode already sees true right after this
        // call.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_IS_DEMO_SESSION, true).apply()

        SecurePreferences.setLoggedIn(context, true)
        SecurePreferences.savePhone(context, "+910000000000")
        SecurePreferences.saveUserInfo(context, DEMO_FIRST_NAME, DEMO_USERNAME)

        // Pre-set a secret password if none exists
        if (SecurePreferences.getSecretPasswordHash(context) == null) {
            // An existing secret password is kept; the demo one is saved only when no hash is
            // stored.
            SecurePreferences.saveSecretPassword(context, "demo_secret_123")
        }
    }

    fun clearDemoSession(context: Context) {
        // Only the demo flag is removed; the login state, phone and user info written by
        // performDemoLogin stay in SecurePreferences.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_IS_DEMO_SESSION).apply()
    }

    // ── Simulated upload ──────────────────────────────────────────────────────

    /**
     * Simulates the zip → hash → encrypt → upload pipeline with progress callbacks.
     * Returns the current timestamp (ms) once finished.
     */
    suspend fun simulateUpload(
        onProgress: (Int) -> Unit,
        onStatusUpdate: (String) -> Unit
    ): Long {
        // Zip
        onStatusUpdate("Preparing files...")
        kotlinx.coroutines.delay(500)
        onStatusUpdate("Zipping files...")
        // This reports 0, 5, … 40, and the encrypt loop starts again at 40, so 40 is reported
        // twice.
        for (p in 0..40 step 5) { onProgress(p); kotlinx.coroutines.delay(100) }

        // Hash
        onStatusUpdate("Computing hash...")
        kotlinx.coroutines.delay(300)

        // Encrypt
        onStatusUpdate("Encrypting...")
        for (p in 40..70 step 5) { onProgress(p); kotlinx.coroutines.delay(100) }

        // Upload
        onStatusUpdate("Uploading...")
        // With step 3 the last value is 97, never 100, so the call below supplies the final 100.
        for (p in 70..100 step 3) { onProgress(p); kotlinx.coroutines.delay(150) }

        onProgress(100)
        kotlinx.coroutines.delay(200)
        return System.currentTimeMillis()
    }

    /**
     * Inserts a simulated BackupEntry into the Room database.
     */
    suspend fun saveDemoBackupEntry(
        context: Context,
        fileNames: List<String>,
        fileType: String
    ) {
        val db = AppDatabase.getInstance(context)
        val filesJson = JSONArray(fileNames).toString()
        val now = System.currentTimeMillis()
        // The last eight digits of the millisecond clock, e.g. 1712345678901 gives
        // "demo_45678901", also serve as the stored hash.
        val shortId = "demo_" + now.toString().takeLast(8)
        val targetFile = "CyriDor-demo-$shortId.zip.tp"
        // The size is a nominal 2.5 MB per file name, so three files record 7.5.
        val sizeMb = fileNames.size * 2.5

        // Both dates are today, formatted as two-digit day, two-digit month and four-digit year
        // with no separators, so the backup range covers a single day.
        val today = SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(Date())
        val fileDate = SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(Date())

        val entry = BackupEntry(
            tpFileName  = targetFile,
            zipFileHash = shortId,
            files       = filesJson,
            uploadedAt  = now,
            sizeMb      = sizeMb,
            fromDate    = today,
            toDate      = fileDate,
            chatId      = "demo_chat",
            username    = DEMO_USERNAME,
            messageId   = now.toString(),
            fileType    = fileType
        )
        db.backupDao().insert(entry)
    }

    /**
     * Simulates a download + restore pipeline.
     * Returns the number of files listed in the entry (0 if they can't be parsed).
     */
    suspend fun simulateDownload(
        entry: BackupEntry,
        onProgress: (Int) -> Unit,
        onStatusUpdate: (String) -> Unit
    ): Int {
        onStatusUpdate("Searching for backup file...")
        kotlinx.coroutines.delay(800)
        onStatusUpdate("Downloading...")
        for (p in 0..50 step 5) { onProgress(p); kotlinx.coroutines.delay(120) }
        onStatusUpdate("Decrypting...")
        for (p in 50..75 step 5) { onProgress(p); kotlinx.coroutines.delay(100) }
        onStatusUpdate("Extracting files...")
        // This reports 75, 78, … 99, so 100 comes only from the call below.
        for (p in 75..100 step 3) { onProgress(p); kotlinx.coroutines.delay(80) }
        onProgress(100)
        kotlinx.coroutines.delay(200)
        // Any parse failure of the stored JSON, including a malformed string, yields 0 rather than
        // an exception.
        return try { JSONArray(entry.files).length() } catch (_: Exception) { 0 }
    }
}
