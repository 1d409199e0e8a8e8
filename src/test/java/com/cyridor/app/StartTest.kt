/*
 * Checks the launch path through the navigation graph. A new user sees onboarding and reaches
 * login either by Skip or by Next past the last slide; a signed-in user lands on home. Each test
 * launches MainActivity through TestHost and runs the main looper until the nav host's shown
 * fragment has the expected type. AppTest resets the host before each test.
 */
package com.cyridor.app

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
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
        activity.findViewById<View>(R.id.btnSkip).performClick()
        TestHost.waitFor("login") { TestHost.screen(activity) is LoginFragment }
        val prefs = activity.getSharedPreferences("cyridor_prefs", 0)
        // The default of false makes an absent key fail, so Skip must have stored
        // first_run_complete as true in cyridor_prefs.
        assertTrue(prefs.getBoolean("first_run_complete", false))
    }

    @Test
    fun nextPagesThroughTheSlidesThenReachesLogin() {
        val activity = TestHost.launch()
        TestHost.waitFor("onboarding") { TestHost.screen(activity) is OnboardingFragment }
        val next = activity.findViewById<View>(R.id.btnNext)
        // Two clicks move from page 0 to page 2, the last of three slides; the wait lets the pager
        // settle before the test checks that onboarding is still shown.
        next.performClick()
        next.performClick()
        TestHost.waitFor("last slide") { activity.findViewById<ViewPager2>(R.id.viewPager).currentItem == 2 }
        assertTrue(TestHost.screen(activity) is OnboardingFragment)
        // A third click on the last slide navigates to login instead of paging.
        next.performClick()
        TestHost.waitFor("login") { TestHost.screen(activity) is LoginFragment }
    }

    @Test
    fun signedInUserLandsOnHome() {
        // Set before launch, so the onboarding check already sees it on the first view creation.
        SecurePreferences.setLoggedIn(RuntimeEnvironment.getApplication(), true)
        val activity = TestHost.launch()
        TestHost.waitFor("home") { TestHost.screen(activity) is HomeFragment }
    }
}
