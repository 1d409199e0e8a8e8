/*
 * Round-trip and rejection tests for CryptoHelper's file encryption on a fixed 200,000-byte file
 * seeded with Random(7). encrypted() produces the .tp file that both tests decrypt, and fails at
 * once with the helper's error if encryption does not succeed. Decryption must restore the exact
 * bytes and name, and must refuse a wrong secret, a flipped bit, or a truncated file without
 * leaving any output.
 */
package com.cyridor.app.util

import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoHelperTest {
    private val dir = Files.createTempDirectory("crypto").toFile()
    private val plain = File(dir, "backup.zip").apply { writeBytes(Random(7).nextBytes(200_000)) }

    private fun encrypted(): File {
        val result = CryptoHelper.encryptFile(plain, "secret-hash", File(dir, "out").apply { mkdirs() })
        assertTrue(result.error, result.success)
        return result.file!!
    }

    @Test
    fun encryptThenDecryptGivesTheSameBytes() {
        val enc = encrypted()
        // Encryption appends ".tp" to the name; decryption removes it again.
        assertEquals("backup.zip.tp", enc.name)
        assertFalse(enc.readBytes().contentEquals(plain.readBytes()))
        val result = CryptoHelper.decryptFile(enc, "secret-hash", File(dir, "restored").apply { mkdirs() })
        assertTrue(result.error, result.success)
        assertEquals("backup.zip", result.file!!.name)
        assertArrayEquals(plain.readBytes(), result.file!!.readBytes())
    }

    @Test
    fun wrongSecretAlteredOrTruncatedFileIsRefusedWithoutOutput() {
        val enc = encrypted()
        val out = File(dir, "refused").apply { mkdirs() }
        val wrong = CryptoHelper.decryptFile(enc, "other-hash", out)
        assertFalse(wrong.success)
        assertEquals("Decryption failed: incorrect password or corrupted file", wrong.error)

        val bytes = enc.readBytes()
        // Flipping the lowest bit of a single byte must make decryption fail.
        bytes[100] = (bytes[100].toInt() xor 1).toByte()
        enc.writeBytes(bytes)
        assertFalse(CryptoHelper.decryptFile(enc, "secret-hash", out).success)

        // Keeping only the first 40 bytes triggers the size check before any decryption.
        enc.writeBytes(bytes.copyOf(40))
        assertEquals("File too small to be valid", CryptoHelper.decryptFile(enc, "secret-hash", out).error)
        // None of the three refused attempts left a file in the output folder.
        assertEquals(0, out.listFiles()!!.size)
    }
}
