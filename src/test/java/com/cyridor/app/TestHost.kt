package com.cyridor.app

import android.os.Looper
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.telegram.TelegramClient
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()

    /** Ends the test's activities, so none of their coroutines reacts in a later test. */
    fun finish() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The destination of nav_graph on screen. */
    fun screen(activity: MainActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment
}

/** Base of the tests that run the app: a fresh host before each test, its activities ended after. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetHost() = TestHost.reset()

    @After
    fun finishActivities() = TestHost.finish()
}
