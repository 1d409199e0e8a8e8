/*
 * Robolectric UI tests for the home screen's gallery. Each test writes dated media files into the
 * public DCIM/Camera folder, launches the home screen through TestHost, and then drives the grid,
 * menus, dialogs and backup flow by clicking views and waiting on TestHost.waitFor conditions. The
 * helpers media and seed fix each file's size and modified time, so grouping and ordering are
 * predictable. row and headers read the RecyclerView by adapter position, where day or month
 * headers and file rows share one position sequence. Backup tests first sign in or set a secret
 * password, then check the stored record, the notification and the uploaded metadata.
 */
package com.cyridor.app.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.app.AppTest
import com.cyridor.app.MainActivity
import com.cyridor.app.R
import com.cyridor.app.TestHost
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.service.UploadService
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Fixes a 411×891 dp screen for every test, so the grid's layout, and which positions get view
 * holders, does not depend on the default device.
 */
@Config(qualifiers = "w411dp-h891dp")
class GalleryTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * The folder every test seeds. It is not created here; media calls mkdirs before each write.
     */
    private val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")

    /**
     * Writes `bytes` bytes where byte i is (i * 31 + name.length) cut to a Byte, so "a.jpg"
     * (length 5) starts 5, 36, 67. It then sets the last-modified time from "yyyy-MM-dd HH:mm",
     * parsed in the default time zone; the !! assumes the date string matches that pattern.
     */
    private fun media(name: String, date: String, bytes: Int = 2048) = File(camera, name).apply {
        camera.mkdirs()
        writeBytes(ByteArray(bytes) { (it * 31 + name.length).toByte() })
        setLastModified(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date)!!.time)
    }

    /**
     * Three images and one video over two days. With these four files the adapter positions are 0
     * header 12 March, 1 clip.mp4, 2 c.jpg, 3 header 10 March, 4 a.jpg, 5 b.jpg, which is why the
     * backup tests select 4 and 5.
     */
    private fun seed() {
        media("a.jpg", "2026-03-10 10:00")
        media("b.jpg", "2026-03-10 09:00")
        media("c.jpg", "2026-03-12 11:00")
        media("clip.mp4", "2026-03-12 12:00")
    }

    /**
     * grant is passed straight to TestHost.launchHome; only the permission test passes false, so
     * that it can observe the media permission request.
     */
    private fun openGallery(grant: Boolean = true) {
        activity = TestHost.launchHome(grant)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private val grid get() = activity.findViewById<RecyclerView>(R.id.recyclerViewGallery)
    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out yet, so
     * this waits until the holder is bound before returning its itemView.
     */
    private fun row(position: Int): View {
        TestHost.waitFor("row $position") { grid.findViewHolderForAdapterPosition(position) != null }
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * Visits every adapter position, but only header rows have dateHeaderText. File rows give null
     * there and are dropped by mapNotNull, which leaves strings such as "12 March 2026 (2)".
     */
    private fun headers() = (0 until grid.adapter!!.itemCount).mapNotNull { i ->
        row(i).findViewById<TextView>(R.id.dateHeaderText)?.let { "${it.text} ${row(i).findViewById<TextView>(R.id.sectionCount).text}" }
    }

    @Test
    fun homeAsksForMediaAccessAndSignedOutUsersGoToLogin() {
        seed()
        openGallery(grant = false)
        // The launch without the grant must have asked for READ_MEDIA_IMAGES.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_MEDIA_IMAGES))
        // With the stored session cleared, a recreated activity must route to LoginFragment
        // instead of home.
        SecurePreferences.clearSession(app)
        val recreated = TestHost.recreate()
        TestHost.waitFor("login") { TestHost.screen(recreated) is LoginFragment }
    }

    @Test
    fun tabsSwitchAndKeepTheirFragments() {
        seed()
        openGallery()
        val home = TestHost.screen(activity) as HomeFragment
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // single() also asserts that home starts with exactly one child fragment, the gallery.
        val gallery = home.childFragmentManager.fragments.single()
        nav.selectedItemId = R.id.nav_cyridor
        TestHost.waitFor("cyridor tab") { home.childFragmentManager.fragments.any { it is CyriDorFragment && it.isVisible } }
        nav.selectedItemId = R.id.nav_settings
        TestHost.waitFor("settings tab") { home.childFragmentManager.fragments.any { it is SettingsFragment && it.isVisible } }
        nav.selectedItemId = R.id.nav_gallery
        TestHost.waitFor("gallery tab") { gallery.isVisible }
        // assertSame proves that returning to the gallery tab reused the first instance rather
        // than creating a new one.
        assertSame(gallery, home.childFragmentManager.fragments.first { it is GalleryFragment })

        // Recreated, as on rotation: the restored tabs are shown again, none added twice
        val recreated = TestHost.recreate()
        TestHost.waitFor("home again") { TestHost.screen(recreated) is HomeFragment }
        val tabs = (TestHost.screen(recreated) as HomeFragment).childFragmentManager.fragments
        // Sorting the class names makes the check independent of the fragment manager's order
        // while still requiring exactly one of each tab.
        assertEquals(listOf("CyriDorFragment", "GalleryFragment", "SettingsFragment"), tabs.map { it.javaClass.simpleName }.sorted())
        assertTrue(tabs.single { it is GalleryFragment }.isVisible)
    }

    @Test
    fun groupsByDayAndMonthAndFiltersByType() {
        seed()
        openGallery()
        // The count text reflects all four seeded files before any grouping or filtering is
        // checked.
        TestHost.waitFor("files") { text(R.id.tvPhotoCount) == "4 files" }
        // Days come newest first, each with its file count: 12 March holds c.jpg and clip.mp4, 10
        // March holds a.jpg and b.jpg.
        assertEquals(listOf("12 March 2026 (2)", "10 March 2026 (2)"), headers())
        activity.findViewById<View>(R.id.btnSortMonth).performClick()
        // Month grouping merges both days into one header, 2 + 2 = 4.
        TestHost.waitFor("month") { headers() == listOf("March 2026 (4)") }

        activity.findViewById<View>(R.id.btnMoreOptions).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's item listener is called directly through its shadow, with the Type entry.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_type))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // List position 2 of the type dialog is the video filter, so only clip.mp4 remains and the
        // month count drops to 1.
        dialog.listView.performItemClick(null, 2, 2)
        TestHost.waitFor("videos") { text(R.id.tvPhotoCount) == "1 videos" }
        assertEquals(listOf("March 2026 (1)"), headers())
    }

    @Test
    fun selectionBySectionAndTheSizeLimit() {
        seed()
        // setLength makes a 1_900 × 1024 × 1024 = 1,992,294,400 byte file without writing content,
        // which is over the 1800 MB backup limit on its own.
        RandomAccessFile(File(camera, "huge.mp4"), "rw").use { it.setLength(1_900L * 1024 * 1024) }
        // Dated 14 March at midnight, so its section comes first, at positions 0 and 1.
        File(camera, "huge.mp4").setLastModified(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-03-14")!!.time)
        openGallery()
        TestHost.waitFor("files") { text(R.id.tvPhotoCount) == "5 files" }
        // Sections: [14 March: huge.mp4], [12 March: clip.mp4, c.jpg], [10 March: a.jpg, b.jpg]
        row(1).performLongClick()
        assertEquals("Selection limit reached (max 1.8 GB per backup)", ShadowToast.getTextOfLatestToast())
        // Position 6 is a.jpg; long-pressing it starts selection mode.
        row(6).performLongClick()
        TestHost.waitFor("selected") { text(R.id.tvPhotoCount).endsWith("selected") }
        // The checkbox on the 12 March header (position 2) selects that whole section, clip.mp4 at
        // 3 and c.jpg at 4.
        row(2).findViewById<CheckBox>(R.id.checkboxSelectAll).performClick()
        TestHost.waitFor("section") { row(4).findViewById<View>(R.id.checkMark).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.checkMark).visibility)
        // b.jpg at position 7 stays unselected, so the checkbox reaches only its own section.
        assertEquals(View.GONE, row(7).findViewById<View>(R.id.checkMark).visibility)
        // a.jpg, clip.mp4 and c.jpg are selected: 3 × 2048 = 6144 bytes, far below 1 MB, so the
        // total shows as 0 of 1800.
        assertEquals("(0 / 1800 MB) selected", text(R.id.tvPhotoCount))
        activity.findViewById<View>(R.id.btnCancelSelection).performClick()
        // Cancelling leaves selection mode and restores the plain file count.
        assertEquals("5 files", text(R.id.tvPhotoCount))
    }

    /**
     * The first position is long-pressed to start selection and the rest are tapped to add to it,
     * then Backup is pressed. positions must not be empty, because first() throws on an empty
     * array.
     */
    private fun selectAndBackUp(vararg positions: Int) {
        row(positions.first()).performLongClick()
        positions.drop(1).forEach { row(it).performClick() }
        activity.findViewById<View>(R.id.btnBackup).performClick()
    }

    @Test
    fun backupSendsTheEncryptedZipAndMarksThePhotos() {
        seed()
        // Both a signed-in Telegram session and a secret password must exist before this backup
        // can run.
        TestHost.signInTelegram()
        SecurePreferences.saveSecretPassword(app, "Str0ng&Secret")
        openGallery()
        TestHost.waitFor("files") { text(R.id.tvPhotoCount) == "4 files" }
        // Positions 4 and 5 are a.jpg and b.jpg.
        selectAndBackUp(4, 5)
        // Robolectric records started services instead of running them, so the test waits for the
        // queued start and then has TestHost run it.
        TestHost.waitFor("upload service") { shadowOf(app).peekNextStartedService() != null }
        TestHost.runStartedServices()
        TestHost.waitFor("backup record", 60_000) { TestHost.records().isNotEmpty() }
        TestHost.destroyStoppedService()
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(UploadService.NOTIFICATION_ID)
        assertEquals("Backup complete", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val entry = TestHost.records().single()
        // files is stored as a JSON array of names; sorting makes the order of the archive entries
        // irrelevant.
        assertEquals(listOf("a.jpg", "b.jpg"), JSONArray(entry.files).let { a -> (0 until a.length()).map(a::getString) }.sorted())
        val short = SecurePreferences.getSecretPasswordShort(app)
        // Both selected files are from 10 March, so the two ddMMyyyy dates are both 10032026. They
        // are followed by the short password form and six hex digits. The name itself is passed as
        // the assertion message.
        assertTrue(entry.tpFileName, entry.tpFileName.matches(Regex("TP-10032026-10032026-$short-[0-9a-f]{6}\\.zip\\.tp")))
        // Reads every meta.properties under the signed-in account's folder to confirm that the
        // upload with this file name reached the Telegram store.
        val stored = File(TestHost.telegramDir, "account-15551234567").walk().filter { it.name == "meta.properties" }
            .map { it.readText() }.toList()
        assertTrue(stored.any { it.contains("fileName=${entry.tpFileName}") })
        // Only the backed-up a.jpg (position 4) gains the cloud badge; c.jpg at position 2 does
        // not.
        TestHost.waitFor("badge") { row(4).findViewById<View>(R.id.cloudIcon).visibility == View.VISIBLE }
        assertEquals(View.GONE, row(2).findViewById<View>(R.id.cloudIcon).visibility)
        // A file that is already backed up cannot be selected again.
        row(4).performLongClick()
        assertEquals("Already backed up", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancellingWhileZippingLeavesNoArchiveBehind() {
        seed()
        SecurePreferences.saveSecretPassword(app, "Str0ng&Secret")
        openGallery()
        TestHost.waitFor("files") { text(R.id.tvPhotoCount) == "4 files" }
        // Lists the .zip files in the cache directory each time it is called; the !! assumes that
        // directory exists.
        val zips = { app.cacheDir.listFiles { f -> f.name.endsWith(".zip") }!!.toList() }
        selectAndBackUp(4, 5)
        // The zip is made off the main thread; the main looper stays still, so Cancel comes
        // before the step's result is taken up.
        val end = System.currentTimeMillis() + 20_000
        // A plain busy-wait of up to 20 s in 1 ms steps, checking only the file system.
        while (zips().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(1)
        // This fails if no archive appeared before the deadline.
        assertTrue(zips().isNotEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // After Cancel the partly built archive must be deleted.
        TestHost.waitFor("zip removed") { zips().isEmpty() }
    }

    @Test
    fun backupWithoutSecretPasswordIsRefused() {
        seed()
        openGallery()
        TestHost.waitFor("files") { text(R.id.tvPhotoCount) == "4 files" }
        selectAndBackUp(4)
        // The refusal happens at the Backup click, with a secret password never set.
        assertEquals("Set a secret password in Settings first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun demoBackupSavesADemoRecord() {
        seed()
        // Demo login replaces a Telegram sign-in; no secret password is saved and no started
        // service is run here.
        DemoHelper.performDemoLogin(app)
        openGallery()
        TestHost.waitFor("files") { text(R.id.tvPhotoCount) == "4 files" }
        selectAndBackUp(4, 5)
        TestHost.waitFor("demo record", 60_000) { TestHost.records().isNotEmpty() }
        // A demo backup still stores a record, with a "CyriDor-demo-demo_" name prefix.
        assertTrue(TestHost.records().single().tpFileName.startsWith("CyriDor-demo-demo_"))
        TestHost.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Backup complete (Demo)" }
    }
}
