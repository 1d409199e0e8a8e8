package com.cyridor.app

import android.Manifest
import android.os.Looper
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.service.UploadService
import com.cyridor.app.telegram.TelegramClient
import com.cyridor.app.ui.HomeFragment
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import standin.AndroidKeyStoreStandIn
import standin.MediaStoreStandIn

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
        listOf("tdlib.standin.password", "tdlib.standin.passwordHint", "tdlib.standin.codeTtlSeconds", "tdlib.standin.searchPageSize")
            .forEach { System.clearProperty(it) }
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        listOf("client", "clientClosed", "databaseReset").forEach {
            TelegramClient::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        TelegramClient::class.java.getDeclaredField("isUploading").apply { isAccessible = true }.set(null, false)
        @Suppress("UNCHECKED_CAST")
        val authState = TelegramClient::class.java.getDeclaredField("_authState")
            .apply { isAccessible = true }.get(null) as kotlinx.coroutines.flow.MutableStateFlow<TelegramClient.AuthState>
        authState.value = TelegramClient.AuthState.Initial
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        service = null
    }

    /** Signs the app's TelegramClient in to the TDLib stand-in, as the login screen would. */
    fun signInTelegram(phone: String = "+15551234567") {
        val context = RuntimeEnvironment.getApplication()
        TelegramClient.initialize(context)
        waitFor("phone state") { TelegramClient.authState.value == TelegramClient.AuthState.WaitPhoneNumber }
        TelegramClient.sendPhoneNumber(phone)
        waitFor("code state") { TelegramClient.authState.value == TelegramClient.AuthState.WaitCode }
        TelegramClient.sendCode(File(telegramDir, "login_code.txt").readText())
        waitFor("ready") { TelegramClient.authState.value == TelegramClient.AuthState.Ready }
    }

    private var service: ServiceController<UploadService>? = null

    /** The system's part for UploadService: runs each start request the app has made. */
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            service = (service ?: Robolectric.buildService(UploadService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
        }
    }

    /** The system's part once the started service has stopped itself: it destroys it. */
    fun destroyStoppedService() {
        val controller = service!!
        waitFor("service stop") { shadowOf(controller.get()).isStoppedBySelf }
        controller.destroy()
        service = null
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

    /** A signed-in user's launch, with the permissions the user grants when asked. */
    fun launchHome(grantMedia: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (grantMedia) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        SecurePreferences.setLoggedIn(app, true)
        val activity = launch()
        waitFor("home") { screen(activity) is HomeFragment }
        return activity
    }

    /** Destroys and recreates the last activity, restoring its screens as the system does. */
    fun recreate(): MainActivity = launched.last().recreate().get()

    /** The backup records, read off the main thread as Room requires. */
    fun records() = runBlocking(Dispatchers.IO) {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).backupDao().getAll()
    }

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
