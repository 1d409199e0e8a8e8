/*
 * Exercises TelegramClient against the TDLib setup that TestHost prepares. The tests sign in by
 * phone and code, send two documents to Saved Messages, search them by name fragment across paged
 * results, and download one back byte for byte. They also check the error state for a wrong code.
 * signIn stops at WaitCode, so each test chooses the code it sends; the code is read from
 * login_code.txt in TestHost.telegramDir.
 */
package com.cyridor.app.telegram

import com.cyridor.app.AppTest
import com.cyridor.app.TestHost
import com.cyridor.app.data.SecurePreferences
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.TdApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class TelegramClientTest : AppTest() {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun signIn() {
        TelegramClient.initialize(context)
        TestHost.waitFor("phone state") { TelegramClient.authState.value == TelegramClient.AuthState.WaitPhoneNumber }
        TelegramClient.sendPhoneNumber("+15551234567")
        TestHost.waitFor("code state") { TelegramClient.authState.value == TelegramClient.AuthState.WaitCode }
    }

    /**
     * The code written for the last sign-in request, read only after WaitCode has been reached.
     */
    private fun sentCode() = File(TestHost.telegramDir, "login_code.txt").readText()

    @Test
    fun signsInSendsFindsAndDownloadsADocument() = runBlocking {
        signIn()
        TelegramClient.sendCode(sentCode())
        // Both must hold: the client's auth state and the logged-in flag in SecurePreferences.
        TestHost.waitFor("ready and logged in") {
            TelegramClient.authState.value == TelegramClient.AuthState.Ready && SecurePreferences.isLoggedIn(context)
        }

        val file = File(context.cacheDir, "TP-01012026-02012026-abcd1234-9f3a1c.zip.tp")
        // A seeded generator gives the same 50,000 bytes on every run, so the download comparison
        // is repeatable.
        file.writeBytes(Random(3).nextBytes(50_000))
        val messageId = TelegramClient.sendDocumentToSavedMessages(file.path, "CyriDor Backup")
        assertTrue(messageId > 0)
        val other = File(context.cacheDir, "TP-03012026-04012026-abcd1234-000001.zip.tp").apply { writeBytes(ByteArray(100)) }
        val otherId = TelegramClient.sendDocumentToSavedMessages(other.path, "CyriDor Backup")

        // A page of one message at a time: the search goes on until the service says the end
        System.setProperty("tdlib.standin.searchPageSize", "1")
        // Both names contain abcd1234, and the later-sent message is expected first; the uppercase
        // query must still match both.
        assertEquals(listOf(otherId, messageId), TelegramClient.searchSavedMessages("ABCD1234").map { it.id })
        // Only the first file's name contains 9f3a1c, so this mixed-case query matches one
        // message.
        val found = TelegramClient.searchSavedMessages("abcd1234-9F3A1C")
        assertEquals(listOf(messageId), found.map { it.id })
        val document = (found.single().content as TdApi.MessageDocument).document
        // downloadFile returns a local path whose bytes must equal those of the file that was
        // sent.
        val path = TelegramClient.downloadFile(document.document.id)!!
        assertArrayEquals(file.readBytes(), File(path).readBytes())
    }

    @Test
    fun wrongCodeIsReportedAsPhoneCodeInvalid() {
        signIn()
        // Appending a digit makes the code wrong; the client must report this as an Error state
        // whose message is the service's error text.
        TelegramClient.sendCode(sentCode() + "0")
        TestHost.waitFor("error") { TelegramClient.authState.value is TelegramClient.AuthState.Error }
        assertEquals("PHONE_CODE_INVALID", (TelegramClient.authState.value as TelegramClient.AuthState.Error).message)
    }
}
