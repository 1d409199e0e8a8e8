package com.cyridor.app

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.ui.HomeFragment
import com.cyridor.app.ui.LoginFragment
import com.cyridor.app.ui.OnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = TestHost.reset()

    private fun current(activity: MainActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    @Test
    fun firstLaunchShowsOnboardingAndSkipReachesLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitFor("onboarding") { current(activity) is OnboardingFragment }
        val title = activity.findViewById<TextView>(R.id.tvTitle)
        assertEquals("Back up your memories", title.text.toString())
        activity.findViewById<android.view.View>(R.id.btnSkip).performClick()
        TestHost.waitFor("login") { current(activity) is LoginFragment }
        val prefs = activity.getSharedPreferences("cyridor_prefs", 0)
        assertTrue(prefs.getBoolean("first_run_complete", false))
    }

    @Test
    fun signedInUserLandsOnHome() {
        SecurePreferences.setLoggedIn(RuntimeEnvironment.getApplication(), true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitFor("home") { current(activity) is HomeFragment }
    }
}
