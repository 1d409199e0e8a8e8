package com.cyridor.app

import android.widget.TextView
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.ui.HomeFragment
import com.cyridor.app.ui.LoginFragment
import com.cyridor.app.ui.OnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    @Test
    fun firstLaunchShowsOnboardingAndSkipReachesLogin() {
        val activity = TestHost.launch()
        TestHost.waitFor("onboarding") { TestHost.screen(activity) is OnboardingFragment }
        val title = activity.findViewById<TextView>(R.id.tvTitle)
        assertEquals("Back up your memories", title.text.toString())
        activity.findViewById<android.view.View>(R.id.btnSkip).performClick()
        TestHost.waitFor("login") { TestHost.screen(activity) is LoginFragment }
        val prefs = activity.getSharedPreferences("cyridor_prefs", 0)
        assertTrue(prefs.getBoolean("first_run_complete", false))
    }

    @Test
    fun signedInUserLandsOnHome() {
        SecurePreferences.setLoggedIn(RuntimeEnvironment.getApplication(), true)
        val activity = TestHost.launch()
        TestHost.waitFor("home") { TestHost.screen(activity) is HomeFragment }
    }
}
