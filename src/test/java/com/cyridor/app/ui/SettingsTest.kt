/*
 * Robolectric tests of the Settings tab: openSettings launches the home screen, switches the
 * bottom navigation to Settings and waits for its rows. The tests then cover the account and
 * folder rows, the secret password dialog's checks, the About dialog, logout, and metadata sync.
 * Sync checks read the progress dialog and the result toast through ShadowDialog and ShadowToast.
 * They seed the Room database off the main thread and inspect the uploaded files under TestHost's
 * Telegram directory.
 */
package com.cyridor.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.AppTest
import com.cyridor.app.MainActivity
import com.cyridor.app.R
import com.cyridor.app.TestHost
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.service.MetadataSyncHelper
import com.cyridor.app.telegram.TelegramClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w411dp-h891dp")
class SettingsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    private fun openSettings() {
        activity = TestHost.launchHome()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_settings
        // The Logout row only exists once the Settings fragment's view is in place.
        TestHost.waitFor("settings") { activity.findViewById<View>(R.id.itemLogout) != null }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The latest dialog must be an AlertDialog; if no dialog was shown, the cast of null throws.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun showsAccountAndFoldersAndSavesAPickedFolder() {
        SecurePreferences.savePhone(app, "+15551234567")
        openSettings()
        assertEquals("+15551234567", text(R.id.tvTelegramAccount))
        val prefs = app.getSharedPreferences("cyridor_prefs", 0)
        // The download folder row shows whatever display text is stored under
        // "restore_location_display".
        assertEquals(prefs.getString("restore_location_display", null), text(R.id.tvDownloadFolder))
        click(R.id.itemImageFolder)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val picked = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FTrips")
        // The tree id "primary%3APictures%2FTrips" URL-decodes to "primary:Pictures/Trips", so the
        // expected display path is the primary storage root plus Pictures/Trips.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        TestHost.waitFor("picked folder") { text(R.id.tvImageFolder) == "/storage/emulated/0/Pictures/Trips" }
        // The picked folder's display path is also persisted under "backup_source_display".
        assertEquals("/storage/emulated/0/Pictures/Trips", prefs.getString("backup_source_display", null))
    }

    @Test
    fun secretPasswordDialogRefusesEmptyWeakAndMismatchedAndIsSetOnce() {
        openSettings()
        click(R.id.itemSecretPassword)
        val dialog = dialog()
        val set = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        fun enter(password: String, confirm: String) {
            dialog.findViewById<TextView>(R.id.editPassword)!!.text = password
            dialog.findViewById<TextView>(R.id.editConfirmPassword)!!.text = confirm
            // Each attempt reuses the same dialog and Set button, so a rejected attempt must leave
            // the dialog open.
            set.performClick()
        }
        enter("", "")
        assertEquals("Password cannot be empty", toast())
        // Eight lowercase letters are long enough but lack uppercase, digits and symbols.
        enter("abcdefgh", "abcdefgh")
        assertEquals("Password is too weak. Use 8+ characters with uppercase, numbers, and symbols.", toast())
        // Strong passwords that differ by one character pass the strength check and fail only the
        // match check.
        enter("Str0ng&Secret", "Str0ng&Secret!")
        assertEquals("Passwords don't match", toast())
        assertEquals("Strong", dialog.findViewById<TextView>(R.id.tvStrengthLabel)!!.text.toString())
        enter("Str0ng&Secret", "Str0ng&Secret")
        assertEquals("Password saved securely", toast())
        // The row shows four dots followed by the stored short form of the password.
        assertEquals("••••" + SecurePreferences.getSecretPasswordShort(app), text(R.id.tvSecretPassword))
        click(R.id.itemSecretPassword)
        // Once a password is saved, opening the row again is refused with a toast.
        assertEquals("Secret password is already configured", toast())
    }

    @Test
    fun aboutShowsVersionAndOpensItsLink() {
        openSettings()
        click(R.id.itemAbout)
        val dialog = dialog()
        assertEquals("Version 1.0.4", dialog.findViewById<TextView>(R.id.tvAboutVersion)!!.text.toString())
        assertEquals("Released 2026", dialog.findViewById<TextView>(R.id.tvAboutReleaseDate)!!.text.toString())
        // The button launches ACTION_VIEW on the URL held in app_buy_coffee_url.
        dialog.findViewById<View>(R.id.btnBuyCoffee)!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(app.getString(R.string.app_buy_coffee_url), opened.dataString)
    }

    @Test
    fun logoutReturnsToLogin() {
        TestHost.signInTelegram()
        openSettings()
        click(R.id.itemLogout)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("login") { TestHost.screen(activity) is LoginFragment }
        // Logout also resets the Telegram client to WaitPhoneNumber, not just the screen.
        TestHost.waitFor("logged out") { TelegramClient.authState.value == TelegramClient.AuthState.WaitPhoneNumber }
        assertEquals(false, SecurePreferences.isLoggedIn(app))
    }

    private fun records() = TestHost.records().map { it.tpFileName }.sorted()

    /**
     * Clicks Backup Metadata, waits until the latest dialog is no longer showing, and returns the
     * latest toast as the sync's result.
     */
    private fun syncFromSettings(): String {
        click(R.id.itemBackupMetadata)
        TestHost.waitFor("sync result", 60_000) { !dialog().isShowing }
        return toast()
    }

    @Test
    fun metadataSyncUploadsThenRestoresAfterAWipeAndIsThenUpToDate() {
        TestHost.signInTelegram()
        SecurePreferences.saveSecretPassword(app, "Str0ng&Secret")
        // Room queries need a background thread, hence runBlocking on Dispatchers.IO; the two rows
        // get distinct names, hashes and timestamps 1000 and 1001.
        runBlocking(Dispatchers.IO) {
            listOf("one.zip.tp", "two.zip.tp").forEachIndexed { i, name ->
                AppDatabase.getInstance(app).backupDao().insert(
                    BackupEntry(0, name, "h$i", "[\"p$i.jpg\"]", 1_000L + i, 1.5, "01012026", "01012026", "1", "u", "$i"))
            }
        }
        openSettings()
        assertEquals("Synced 2 records", syncFromSettings())
        val documents = File(TestHost.telegramDir, "account-15551234567").walk().filter { it.name == "meta.properties" }
            .map { it.readText() }.filter { it.contains("fileName=cyridor_metadata_") }.toList()
        // The first sync uploads exactly one metadata document.
        assertEquals(1, documents.size)

        // Wiping both the tables and the preferences leaves no local trace of the earlier sync, so
        // the next sync must restore from the cloud.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        app.getSharedPreferences("cyridor_prefs", 0).edit().clear().commit()
        assertEquals("Restored 2 records from cloud", syncFromSettings())
        assertEquals(listOf("one.zip.tp", "two.zip.tp"), records())
        // A third sync finds nothing new in either direction.
        assertEquals("Everything is up to date", syncFromSettings())
    }

    @Test
    fun syncRefusesWithoutSecretAndSkipsADocumentWhoseHashDiffers() {
        TestHost.signInTelegram()
        openSettings()
        click(R.id.itemBackupMetadata)
        // Without a secret password the sync is refused before any upload.
        assertEquals("Set a secret password first to encrypt your data", toast())

        SecurePreferences.saveSecretPassword(app, "Str0ng&Secret")
        val short = SecurePreferences.getSecretPasswordShort(app)
        // The file name matches the pattern of a real metadata document, but its content is an
        // empty array.
        val forged = File(app.cacheDir, "cyridor_metadata_01012026_01012026_$short.json").apply { writeText("[]") }
        val encrypted = com.cyridor.app.util.CryptoHelper.encryptFile(forged, SecurePreferences.getSecretPasswordHash(app)!!, app.cacheDir).file!!
        var result: MetadataSyncHelper.SyncResult? = null
        // Off the main thread, which the sync's status updates need free.
        CoroutineScope(Dispatchers.IO).launch {
            // The caption's hash does not match the document, so the sync must skip it rather than
            // restore from it.
            TelegramClient.sendDocumentToSavedMessages(encrypted.path, "📂 CyriDor Metadata Sync\n🔐 Hash: 0000")
            result = MetadataSyncHelper.syncMetadata(app)
        }
        TestHost.waitFor("sync", 60_000) { result != null }
        assertEquals("Everything is up to date", result!!.message)
        // No record was restored from the mismatched document.
        assertEquals(emptyList<String>(), records())
    }
}
