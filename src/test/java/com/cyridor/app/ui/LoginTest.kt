/*
 * Robolectric tests of the login flow. setUp launches MainActivity, presses Skip and waits for
 * LoginFragment; each test then fills and submits the phone, code and two-step password forms
 * through view clicks. The one-time code is read back from login_code.txt in TestHost's Telegram
 * directory, so a test can enter either the sent code or a deliberately wrong one. Every flow
 * starts with enterPhone, which waits for the client's WaitPhoneNumber state and ticks the terms
 * box. Some tests set system properties before entering the phone, which changes how the Telegram
 * side answers.
 */
package com.cyridor.app.ui

import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.MainActivity
import com.cyridor.app.R
import com.cyridor.app.AppTest
import com.cyridor.app.TestHost
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.telegram.TelegramClient
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = TestHost.launch()
        click(R.id.btnSkip)
        TestHost.waitFor("login") { TestHost.screen(activity) is LoginFragment }
    }

    private fun view(id: Int): View = activity.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun type(id: Int, value: String) = (view(id) as TextView).setText(value)
    private fun click(id: Int) = view(id).performClick()
    /**
     * Reads the code most recently written to login_code.txt; it throws if no code was sent.
     */
    private fun sentCode() = File(TestHost.telegramDir, "login_code.txt").readText()

    private fun enterPhone(number: String) {
        // The form can only be used once the client asks for a phone number.
        TestHost.waitFor("phone state") { TelegramClient.authState.value == TelegramClient.AuthState.WaitPhoneNumber }
        // Send Code stays disabled until the terms checkbox is ticked; the two assertions check
        // both states.
        assertFalse(view(R.id.btnSendCode).isEnabled)
        click(R.id.cbTerms)
        assertTrue(view(R.id.btnSendCode).isEnabled)
        type(R.id.editPhoneNumber, number)
        click(R.id.btnSendCode)
    }

    private fun enterCode(code: String) {
        type(R.id.editOtp, code)
        click(R.id.btnVerifyCode)
    }

    @Test
    fun telegramLoginWithTheSentCodeReachesHome() {
        enterPhone("5551234567")
        TestHost.waitFor("code form") { view(R.id.otpForm).visibility == View.VISIBLE }
        // Appending "9" makes a code that cannot match the one that was sent.
        enterCode(sentCode() + "9")
        // One failed attempt leaves four.
        TestHost.waitFor("code error") { text(R.id.txtOtpError) == "Invalid code. 4 attempts remaining." }
        enterCode(sentCode())
        TestHost.waitFor("home") { TestHost.screen(activity) is HomeFragment }
        // The profile name is "User " plus the last four digits of the entered number, 5551234567.
        TestHost.waitFor("user info") { SecurePreferences.getUserFirstName(activity) == "User 4567" }
        // The saved number is the entered digits with +91 in front, the country code the form
        // starts with here.
        assertEquals("+915551234567", SecurePreferences.getSavedPhone(activity))
        assertTrue(SecurePreferences.isLoggedIn(activity))
    }

    @Test
    fun formErrorsForShortPhoneAndEmptyCode() {
        // Five digits are rejected before any code is requested.
        enterPhone("12345")
        assertEquals("Please enter a valid phone number.", text(R.id.txtPhoneError))
        // A ten-digit number is accepted on the same form.
        type(R.id.editPhoneNumber, "5551234567")
        click(R.id.btnSendCode)
        TestHost.waitFor("code form") { view(R.id.otpForm).visibility == View.VISIBLE }
        // An empty code is rejected on the form, before any check against the sent code.
        enterCode("")
        assertEquals("Please enter the verification code.", text(R.id.txtOtpError))
    }

    @Test
    fun twoStepPasswordAccountPassesThroughThePasswordForm() {
        // These properties give the account a two-step password and hint; they are set before the
        // phone is entered, so they are in place when the code is submitted.
        System.setProperty("tdlib.standin.password", "correct horse")
        System.setProperty("tdlib.standin.passwordHint", "horse")
        enterPhone("5557654321")
        TestHost.waitFor("code form") { view(R.id.otpForm).visibility == View.VISIBLE }
        enterCode(sentCode())
        TestHost.waitFor("password form") { view(R.id.passwordForm).visibility == View.VISIBLE }
        // The hint is shown with a "Hint: " prefix.
        assertEquals("Hint: horse", text(R.id.txt2faHint))
        type(R.id.edit2faPassword, "wrong")
        click(R.id.btnSubmitPassword)
        TestHost.waitFor("password error") { text(R.id.txt2faError) == "Incorrect password. Please try again." }
        type(R.id.edit2faPassword, "correct horse")
        click(R.id.btnSubmitPassword)
        TestHost.waitFor("home") { TestHost.screen(activity) is HomeFragment }
    }

    @Test
    fun expiredCodeShowsTheErrorDialogThatResetsToThePhoneForm() {
        // A lifetime of zero seconds makes the sent code already expired when it is entered.
        System.setProperty("tdlib.standin.codeTtlSeconds", "0")
        enterPhone("5551234567")
        TestHost.waitFor("code form") { view(R.id.otpForm).visibility == View.VISIBLE }
        enterCode(sentCode())
        TestHost.waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The verification code has expired. Please request a new code.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming the dialog returns to the phone form and hides the code form.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("phone form") { view(R.id.phoneForm).visibility == View.VISIBLE }
        assertEquals(View.GONE, view(R.id.otpForm).visibility)
    }

    @Test
    fun demoLoginReachesHomeWithoutTelegram() {
        // "0000000000" is the demo number: it reaches the code form without sending a code.
        enterPhone("0000000000")
        TestHost.waitFor("code form") { view(R.id.otpForm).visibility == View.VISIBLE }
        enterCode("123456")
        // A wrong code for the demo account still counts as a failed attempt.
        assertEquals("Invalid code. 4 attempts remaining.", text(R.id.txtOtpError))
        enterCode(DemoHelper.DEMO_OTP)
        TestHost.waitFor("home") { TestHost.screen(activity) is HomeFragment }
        assertTrue(DemoHelper.isDemoMode(activity))
        // No login_code.txt exists, so the demo login never asked Telegram for a code.
        assertFalse(File(TestHost.telegramDir, "login_code.txt").exists())
    }

    @Test
    fun leavingTheScreenWhileTheCodeLimitResetIsPendingIsHarmless() {
        enterPhone("0000000000")
        TestHost.waitFor("code form") { view(R.id.otpForm).visibility == View.VISIBLE }
        // The fifth failure hits the attempt limit.
        repeat(5) { enterCode("123456") }
        assertEquals("Too many failed attempts. Please try again.", text(R.id.txtOtpError))
        activity = TestHost.recreate()
        // Advances the main looper 3 s after recreation, so delayed work posted by the old screen
        // gets to run; the new screen must still be LoginFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(TestHost.screen(activity) is LoginFragment)
    }

    @Test
    fun countryCodeComesFromTheSimWhenNoPhoneIsSaved() {
        // The SIM country is set first and the activity is relaunched, because the form opened in
        // setUp already has its country code.
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        activity = TestHost.launch()
        click(R.id.btnSkip)
        TestHost.waitFor("login") { TestHost.screen(activity) is LoginFragment }
        // ISO code "de" maps to the +49 entry.
        assertEquals("(+49) - Germany", text(R.id.editCountryCode))
    }

    @Test
    fun termsLinkOpensTheTermsAndBackReturns() {
        click(R.id.tvTermsText)
        TestHost.waitFor("terms") { TestHost.screen(activity) is TermsFragment }
        assertTrue(text(R.id.tvTermsContent).contains("secret password"))
        click(R.id.btnBack)
        TestHost.waitFor("login") { TestHost.screen(activity) is LoginFragment }
    }
}
