/*
 * Drives the signed-in app screen by screen. It covers the backups tab listing records with their
 * total size, and a gallery backup of two camera photos followed by restores that hit each
 * duplicate choice. It also covers the refusals for a backup made with another secret or missing
 * from the cloud, and the demo restore. Each test opens home through TestHost with permissions
 * granted, switches tabs through the bottom navigation, and waits on the main looper for rows,
 * dialogs and toasts. Records are inserted or read on Dispatchers.IO.
 */
package com.cyridor.app.ui

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.app.AppTest
import com.cyridor.app.MainActivity
import com.cyridor.app.R
import com.cyridor.app.TestHost
import com.cyridor.app.adapter.BackupEntryAdapter
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.demo.DemoHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w411dp-h891dp")
class CyriDorTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val dcim get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    private val restored get() = File(dcim, "CyriDor")

    private fun openHome() {
        activity = TestHost.launchHome()
    }

    private fun tab(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id
    }

    /**
     * A row's view holder exists only once the list has laid it out, and the list may be absent
     * until its tab's view is built, so the lookup is retried until it is non-null.
     */
    private fun rowOf(listId: Int, position: Int): View {
        val holder = { activity.findViewById<RecyclerView>(listId)?.findViewHolderForAdapterPosition(position) }
        TestHost.waitFor("row $position") { holder() != null }
        return holder()!!.itemView
    }

    private fun insert(vararg entries: BackupEntry) = runBlocking(Dispatchers.IO) {
        entries.forEach { AppDatabase.getInstance(app).backupDao().insert(it) }
    }

    /**
     * Every entry lists two files in its JSON; only name, size and upload time vary, and the later
     * uploadedAt comes first in the list.
     */
    private fun entry(name: String, sizeMb: Double, uploadedAt: Long = 1_000) =
        BackupEntry(0, name, "hash", "[\"a.jpg\",\"b.jpg\"]", uploadedAt, sizeMb, "01012026", "02012026", "1", "user", "1")

    private fun adapter() = activity.findViewById<RecyclerView>(R.id.recyclerViewBackups).adapter as BackupEntryAdapter
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun listsRecordsWithTotalSizeAndReloads() {
        openHome()
        tab(R.id.nav_cyridor)
        TestHost.waitFor("empty state") { activity.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
        assertEquals("0 MB", text(R.id.tvTotalSize))
        // 1000 + 536 = 1536 MB, which the summary must show as 1.5 GB, since 1536 / 1024 = 1.5.
        insert(entry("first.zip.tp", 1000.0), entry("second.zip.tp", 536.0, 2_000))
        activity.findViewById<View>(R.id.btnRefresh).performClick()
        TestHost.waitFor("two rows") { adapter().itemCount == 2 }
        assertEquals("1.5 GB", text(R.id.tvTotalSize))
        // The record with the later upload time, 2000 against 1000, is the first row.
        assertEquals("second.zip.tp", rowOf(R.id.recyclerViewBackups, 0).findViewById<TextView>(R.id.tvFileName).text)
        insert(entry("third.zip.tp", 10.0, 3_000))
        // A package-scoped broadcast of the upload-complete action must make the screen reload
        // without a refresh click.
        app.sendBroadcast(Intent("com.cyridor.app.UPLOAD_COMPLETE").setPackage(app.packageName))
        // The gallery's receiver saves a record for the same broadcast, so the reload may hold it too.
        TestHost.waitFor("reload") { adapter().currentList.any { it.tpFileName == "third.zip.tp" } }
    }

    private fun backUpTwoPhotos(): Map<String, ByteArray> {
        val camera = File(dcim, "Camera").apply { mkdirs() }
        // Distinct byte patterns of 5000 and 7000 bytes let each restored file be matched to its
        // original.
        val originals = mapOf("a.jpg" to ByteArray(5000) { it.toByte() }, "b.jpg" to ByteArray(7000) { (it * 7).toByte() })
        originals.forEach { (name, bytes) -> File(camera, name).writeBytes(bytes) }
        TestHost.signInTelegram()
        SecurePreferences.saveSecretPassword(app, "Str0ng&Secret")
        openHome()
        val grid = R.id.recyclerViewGallery
        TestHost.waitFor("files") { text(R.id.tvPhotoCount) == "2 files" }
        rowOf(grid, 1).performLongClick()
        rowOf(grid, 2).performClick()
        activity.findViewById<View>(R.id.btnBackup).performClick()
        // Backup asks to start UploadService; Robolectric only records the request, so
        // runStartedServices runs it, and the record appears once the upload finishes.
        TestHost.waitFor("upload service") { shadowOf(app).peekNextStartedService() != null }
        TestHost.runStartedServices()
        TestHost.waitFor("backup record", 60_000) { TestHost.records().isNotEmpty() }
        tab(R.id.nav_cyridor)
        return originals
    }

    private fun restore() {
        rowOf(R.id.recyclerViewBackups, 0).findViewById<View>(R.id.btnDownloadItem).performClick()
        // Waits for the latest dialog to show a non-empty message, which is the outcome of
        // restoring the first row.
        TestHost.waitFor("restore result", 60_000) { dialog().isShowing && message().isNotEmpty() }
    }

    @Test
    fun restoresTheGalleryBackupAndResolvesDuplicates() {
        val originals = backUpTwoPhotos()
        restore()
        assertEquals("2 new files restored\n\nSaved to:\n$restored", message())
        originals.forEach { (name, bytes) -> assertArrayEquals(bytes, File(restored, name).readBytes()) }

        // With a.jpg changed and b.jpg untouched, both names are taken in the folder, so the next
        // restore reports two duplicates.
        File(restored, "a.jpg").writeText("changed")
        restore()
        assertTrue(message().contains("2 duplicate files found"))
        // The negative button leaves existing files as they are, so the changed text survives.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("changed", File(restored, "a.jpg").readText())

        restore()
        // The neutral button keeps both versions: restored copies get a -1 suffix, so a-1.jpg
        // holds the original bytes while a.jpg keeps the change.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestHost.waitFor("kept copies") { message().endsWith("(duplicates saved with -1 suffix)\n\nSaved to:\n$restored") }
        assertTrue(File(restored, "b-1.jpg").exists())
        assertArrayEquals(originals["a.jpg"], File(restored, "a-1.jpg").readBytes())

        restore()
        // The positive button overwrites, so a.jpg gets its original bytes back.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("overwritten") { File(restored, "a.jpg").let { it.exists() && it.readBytes().contentEquals(originals["a.jpg"]) } }
    }

    @Test
    fun refusesAForeignSecretAndReportsABackupMissingFromTheCloud() {
        TestHost.signInTelegram()
        SecurePreferences.saveSecretPassword(app, "Str0ng&Secret")
        // The second record's name carries this short form of the saved secret; the first carries
        // another value in that place.
        val short = SecurePreferences.getSecretPasswordShort(app)
        insert(entry("TP-01012026-02012026-deadbeef-abcdef.zip.tp", 1.0, 1_000),
            entry("TP-01012026-02012026-$short-abcdef.zip.tp", 1.0, 2_000))
        openHome()
        tab(R.id.nav_cyridor)
        // Row 1 is the older record, whose name does not match the secret, so the download is
        // refused at once with a toast and no wait.
        rowOf(R.id.recyclerViewBackups, 1).findViewById<View>(R.id.btnDownloadItem).performClick()
        assertEquals("Secret password mismatch. Cannot decrypt this backup.", ShadowToast.getTextOfLatestToast())
        // Row 0 matches the secret but was never sent to Saved Messages, so the search finds no
        // file.
        rowOf(R.id.recyclerViewBackups, 0).findViewById<View>(R.id.btnDownloadItem).performClick()
        TestHost.waitFor("not found") { ShadowToast.getTextOfLatestToast() == "Backup file not found in cloud" }
    }

    @Test
    fun demoRestoreShowsTheSimulatedResult() {
        // A demo login and a demo record of three files; restoring it must show a message that
        // starts with three files restored, marked as simulated.
        DemoHelper.performDemoLogin(app)
        runBlocking(Dispatchers.IO) { DemoHelper.saveDemoBackupEntry(app, listOf("a.jpg", "b.jpg", "c.jpg"), "Image") }
        openHome()
        tab(R.id.nav_cyridor)
        rowOf(R.id.recyclerViewBackups, 0).findViewById<View>(R.id.btnDownloadItem).performClick()
        TestHost.waitFor("demo result", 60_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && message().startsWith("3 files restored (simulated)") } == true }
    }
}
