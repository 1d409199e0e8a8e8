package com.cyridor.app

import android.os.Looper
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.telegram.TelegramClient
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn

/**
 * The host's part for tests and the start command: the key store stand-in, a fresh Saved
 * Messages folder for the TDLib stand-in, and no app singletons left from an earlier test.
 */
object TestHost {
    lateinit var telegramDir: File

    fun reset() {
        AndroidKeyStoreStandIn.install()
        telegramDir = Files.createTempDirectory("saved-messages").toFile()
        System.setProperty("tdlib.standin.dir", telegramDir.path)
        listOf("tdlib.standin.password", "tdlib.standin.passwordHint", "tdlib.standin.codeTtlSeconds")
            .forEach { System.clearProperty(it) }
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        TelegramClient::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)
        TelegramClient::class.java.getDeclaredField("isUploading").apply { isAccessible = true }.set(null, false)
        @Suppress("UNCHECKED_CAST")
        val authState = TelegramClient::class.java.getDeclaredField("_authState")
            .apply { isAccessible = true }.get(null) as kotlinx.coroutines.flow.MutableStateFlow<TelegramClient.AuthState>
        authState.value = TelegramClient.AuthState.Initial
    }

    /** Runs the main looper until check passes, letting background work go on in between. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
