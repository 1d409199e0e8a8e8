/*
 * Exercises ZipHelper's backup and restore paths on files in a fresh temporary folder, running
 * under AppTest with Robolectric's application as the context. The first test calls
 * createBackupZip and checks three things: the refusal while no secret is saved, a file name built
 * from the earliest and latest timestamps and the short secret, and suffixing of clashing entry
 * names. The second test writes zips with the zip helper and restores them into out through
 * unzipWithDuplicateCheck, which parks clashes in temp. It then resolves the clashes with
 * keepBothDuplicates, overwriteDuplicates and skipDuplicates in that order, since each step relies
 * on files the earlier ones left in out.
 */
package com.cyridor.app.util

import android.net.Uri
import com.cyridor.app.AppTest
import com.cyridor.app.data.SecurePreferences
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ZipHelperTest : AppTest() {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own folder and no
     * files carry over between the two tests.
     */
    private val dir = Files.createTempDirectory("zip").toFile()
    private val out = File(dir, "restore").apply { mkdirs() }
    private val temp = File(dir, "dups")

    /**
     * Writes each name-to-text pair as one entry of dir/backup.zip, in the order given. Each call
     * overwrites the previous zip and returns the same file.
     */
    private fun zip(vararg entries: Pair<String, String>) = File(dir, "backup.zip").apply {
        ZipOutputStream(outputStream()).use { z ->
            entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
    }

    @Test
    fun backupZipNeedsTheSecretAndIsNamedByDatesAndSecret() {
        val context = RuntimeEnvironment.getApplication()
        val photo = File(dir, "p.jpg").apply { writeText("photo") }
        // GregorianCalendar counts months from zero, so 2 is the third month and shows as 03 in
        // the expected name. Adding 86,400,000 ms below moves one day later, so that day becomes
        // the end of the range.
        val day = java.util.GregorianCalendar(2026, 2, 10, 12, 0).timeInMillis
        val refused = ZipHelper.createBackupZip(context, listOf(Uri.fromFile(photo) to day))
        assertEquals("Please set a secret password in Settings to secure your backup.", refused.error)
        // Once a secret is saved, the same call is expected to produce a file.
        SecurePreferences.saveSecretPassword(context, "Str0ng&Secret")
        val later = File(dir, "q.jpg").apply { writeText("later photo") }
        // twin has the same file name as photo but sits in another folder, so its entry is
        // expected to be renamed p-1.jpg while keeping the input order.
        val twin = File(dir, "other/p.jpg").apply { parentFile!!.mkdirs(); writeText("another photo") }
        val made = ZipHelper.createBackupZip(context, listOf(Uri.fromFile(photo) to day, Uri.fromFile(later) to day + 86_400_000, Uri.fromFile(twin) to day))
        val short = SecurePreferences.getSecretPasswordShort(context)
        assertEquals("TP-10032026-11032026-$short.zip", made.file!!.name)
        assertEquals(listOf("p.jpg", "q.jpg", "p-1.jpg"), ZipFile(made.file).use { z -> z.entries().toList().map { it.name } })
        assertFalse(ZipHelper.createBackupZip(context, emptyList()).success)
    }

    @Test
    fun duplicatesByNameWaitAsideAndEachChoiceDoesWhatItSays() {
        File(out, "a.jpg").writeText("mine")
        // The ../evil.jpg entry points one level above out; the test asserts below that nothing is
        // written there.
        val result = ZipHelper.unzipWithDuplicateCheck(zip("a.jpg" to "backup a", "b.jpg" to "backup b", "../evil.jpg" to "x"), out, temp)
        assertEquals(listOf("b.jpg"), result.newFiles)
        assertEquals(listOf("a.jpg"), result.duplicateFiles)
        assertEquals("mine", File(out, "a.jpg").readText())
        assertFalse(File(dir, "evil.jpg").exists())

        // With a-1.jpg already taken, keeping both must move on to a-2.jpg for the parked copy.
        File(out, "a-1.jpg").writeText("older copy")
        ZipHelper.keepBothDuplicates(temp, out, result.duplicateFiles)
        assertEquals("backup a", File(out, "a-2.jpg").readText())
        assertEquals("mine", File(out, "a.jpg").readText())

        ZipHelper.unzipWithDuplicateCheck(zip("a.jpg" to "backup a"), out, temp)
        ZipHelper.overwriteDuplicates(temp, out, listOf("a.jpg"))
        assertEquals("backup a", File(out, "a.jpg").readText())

        ZipHelper.unzipWithDuplicateCheck(zip("b.jpg" to "again"), out, temp)
        // Skipping is expected to delete temp and leave the b.jpg already in out unchanged.
        ZipHelper.skipDuplicates(temp)
        assertEquals("backup b", File(out, "b.jpg").readText())
        assertFalse(temp.exists())
        assertTrue(File(out, "b.jpg").exists())

        // A plain unzip names a clash with the first free suffix, past an existing copy
        assertEquals(listOf("a-3.jpg"), ZipHelper.unzipFile(zip("a.jpg" to "third"), out))
        assertEquals("older copy", File(out, "a-1.jpg").readText())
    }
}
