/*
 * Runs the sign-in screen as three forms (phone number, one-time code and two-factor password),
 * and showForm keeps exactly one of them visible. Taps on the form buttons send input to
 * TelegramClient. Its authState flow comes back through handleAuthState, which either picks the
 * next form or turns an error into a message, counting failed codes against a limit of five. A
 * demo path keyed on DemoHelper skips the client and moves forward on timed posts instead. Any
 * reset goes through resetAndGoToPhone, which clears both flags and restarts the client.
 */
package com.cyridor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.color.MaterialColors
import com.cyridor.app.R
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.databinding.FragmentLoginBinding
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.telegram.TelegramClient
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.drinkless.tdlib.TdApi

class LoginFragment : Fragment() {

    private var _binding: FragmentLoginBinding? = null
    /**
     * Non-null view of _binding; it throws between onDestroyView and the next onCreateView, so
     * every delayed callback checks _binding before using it.
     */
    private val binding get() = _binding!!

    /**
     * Failed code entries, shared by the demo and the real flow; it is zeroed on the fifth failure
     * and in resetAndGoToPhone.
     */
    private var otpAttempts = 0
    private val MAX_OTP_ATTEMPTS = 5
    /**
     * True from a demo phone tap until a reset; while set, the Verify button checks codes through
     * DemoHelper and never calls TelegramClient.
     */
    private var isDemoLoginInProgress = false

    private enum class Form { PHONE, OTP, PASSWORD }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()

        // If already logged in, go straight to home
        if (SecurePreferences.isLoggedIn(ctx)) {
            // Returning here skips client setup and every listener, so a logged-in user never sees
            // or drives these forms.
            findNavController().navigate(R.id.action_login_to_home)
            return
        }

        // Runs only on the not-logged-in path, before authState is collected and before any button
        // can send input to the client.
        TelegramClient.initialize(ctx)

        // Observe auth state
        viewLifecycleOwner.lifecycleScope.launch {
            // Collected in the view lifecycle scope, so collection is cancelled in onDestroyView
            // and handleAuthState never runs against a cleared binding.
            TelegramClient.authState.collectLatest { state ->
                handleAuthState(state)
            }
        }

        // Pre-fill phone number saved from a previous login
        val returnPhone = SecurePreferences.getSavedPhone(ctx)
        if (returnPhone != null) {
            // Fills both fields first, so the SIM lookup below sees a non-empty country code and
            // leaves it alone.
            fillPhoneNumber(returnPhone)
        }

        // Pre-fill country code from SIM/network if not already set. This comes before the dropdown
        // setup, which fills an empty field with its first entry.
        if (binding.editCountryCode.text?.isEmpty() != false) {
            // The null-safe check treats missing text as empty, because null != false is true.
            prefillCountryCode()
        }

        // Set up country code dropdown
        setupCountryCodeDropdown()

        // Terms checkbox
        binding.cbTerms.setOnCheckedChangeListener { _, isChecked ->
            binding.btnSendCode.isEnabled = isChecked
        }

        // Make "Terms and Conditions" bold and colored like primary
        val termsText = "I agree to the Terms and Conditions"
        val spannable = SpannableString(termsText)
        // The literal always contains the phrase, so start is 16 and end is 36, never -1.
        val start = termsText.indexOf("Terms and Conditions")
        val end = start + "Terms and Conditions".length
        spannable.setSpan(ForegroundColorSpan(MaterialColors.getColor(binding.tvTermsText, com.google.android.material.R.attr.colorPrimary)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.tvTermsText.text = spannable

        // Terms and Conditions link
        binding.tvTermsText.setOnClickListener {
            findNavController().navigate(R.id.action_login_to_terms)
        }

        // Phone form: Continue button
        binding.btnSendCode.setOnClickListener {
            // An error from a previous attempt is hidden before the new input is checked.
            binding.txtPhoneError.visibility = View.GONE
            var cc = binding.editCountryCode.text.toString().trim()
            // The dropdown shows entries like "(+91) - India"; this cuts that down to "+91", while
            // typed text such as "+91" passes through unchanged.
            if (cc.startsWith("(")) cc = cc.substringAfter("(").substringBefore(")")
            val num = binding.editPhoneNumber.text.toString().trim()
            // Needs a leading plus and at least one digit, so "+" alone or "91" fails; the number
            // only has to be six characters or more.
            if (cc.length < 2 || !cc.startsWith("+")) {
                binding.txtPhoneError.text = "Please enter a valid country code (e.g. +91)"
                binding.txtPhoneError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (num.length < 6) {
                binding.txtPhoneError.text = "Please enter a valid phone number."
                binding.txtPhoneError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Example: "+91" and "9876543210" give "+919876543210", the string sent to the client
            // and later saved on Ready.
            val fullPhone = "$cc$num"

            // Demo mode: skip phone verification, go straight to OTP
            if (DemoHelper.isDemoPhone(num)) {
                // Only the local number is matched, whatever the country code, and the client gets
                // no request on this path.
                isDemoLoginInProgress = true
                binding.btnSendCode.isEnabled = false
                binding.btnSendCode.text = "Sending code..."
                // The 800 ms delay imitates sending; the guard drops the form switch if the view
                // was destroyed before it fires.
                binding.root.postDelayed({ if (_binding != null) showForm(Form.OTP) }, 800)
                return@setOnClickListener
            }

            binding.btnSendCode.isEnabled = false
            binding.btnSendCode.text = "Sending code..."
            TelegramClient.sendPhoneNumber(fullPhone)
        }

        // OTP form: Verify button
        binding.btnVerifyCode.setOnClickListener {
            binding.txtOtpError.visibility = View.GONE
            val code = binding.editOtp.text.toString().trim()
            if (code.isEmpty()) {
                binding.txtOtpError.text = "Please enter the verification code."
                binding.txtOtpError.visibility = View.VISIBLE
                return@setOnClickListener
            }

            // Demo mode
            if (isDemoLoginInProgress) {
                // A matching demo code logs in locally after 600 ms and navigates home directly,
                // without any authState change.
                if (DemoHelper.isDemoOtp(code)) {
                    binding.btnVerifyCode.isEnabled = false
                    binding.btnVerifyCode.text = "Verifying..."
                    binding.root.postDelayed({
                        // The delayed steps do nothing once the user has left this screen
                        if (_binding == null) return@postDelayed
                        DemoHelper.performDemoLogin(requireContext())
                        findNavController().navigate(R.id.action_login_to_home)
                    }, 600)
                } else {
                    // Example: the third wrong demo code shows "Invalid code. 2 attempts
                    // remaining."; the fifth schedules a return to the phone form two seconds
                    // later.
                    otpAttempts++
                    if (otpAttempts >= MAX_OTP_ATTEMPTS) {
                        binding.txtOtpError.text = "Too many failed attempts. Please try again."
                        binding.txtOtpError.visibility = View.VISIBLE
                        binding.root.postDelayed({
                            if (_binding == null) return@postDelayed
                            // The demo reset clears both flags itself and shows the phone form
                            // without calling resetAndGoToPhone, so the client is not restarted.
                            otpAttempts = 0; isDemoLoginInProgress = false
                            binding.txtOtpError.visibility = View.GONE
                            showForm(Form.PHONE)
                        }, 2000)
                    } else {
                        binding.txtOtpError.text = "Invalid code. ${MAX_OTP_ATTEMPTS - otpAttempts} attempts remaining."
                        binding.txtOtpError.visibility = View.VISIBLE
                    }
                }
                return@setOnClickListener
            }

            binding.btnVerifyCode.isEnabled = false
            binding.btnVerifyCode.text = "Verifying..."
            // The button stays disabled until authState answers, either with a new form or with an
            // Error that re-enables it.
            TelegramClient.sendCode(code)
        }

        // "Didn't receive the code?" link
        binding.tvDidntReceiveCode.setOnClickListener {
            showDidntReceiveCodeDialog()
        }

        // 2FA form: Submit button
        binding.btnSubmitPassword.setOnClickListener {
            binding.txt2faError.visibility = View.GONE
            // The password is not trimmed, so leading and trailing spaces are sent as typed.
            val password = binding.edit2faPassword.text.toString()
            if (password.isEmpty()) {
                binding.txt2faError.text = "Please enter your password."
                binding.txt2faError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            binding.btnSubmitPassword.isEnabled = false
            binding.btnSubmitPassword.text = "Verifying..."
            TelegramClient.sendPassword(password)
        }
    }

    private fun handleAuthState(state: TelegramClient.AuthState) {
        when (state) {
            is TelegramClient.AuthState.WaitPhoneNumber -> {
                // A phone-number request does not pull the user off an open code or password form;
                // the phone form only appears when neither of those is shown.
                if (binding.otpForm.visibility != View.VISIBLE &&
                    binding.passwordForm.visibility != View.VISIBLE) {
                    showForm(Form.PHONE)
                }
            }
            is TelegramClient.AuthState.WaitCode -> showForm(Form.OTP)

            is TelegramClient.AuthState.WaitPassword -> {
                // An empty hint leaves the hint view holding whatever text it had before.
                if (state.hint.isNotEmpty()) {
                    binding.txt2faHint.text = "Hint: ${state.hint}"
                }
                showForm(Form.PASSWORD)
            }

            is TelegramClient.AuthState.Ready -> {
                // Save phone number and user info
                var cc = binding.editCountryCode.text.toString().trim()
                // Rebuilds the phone number from the fields the same way as the Continue button,
                // because the number typed earlier is not stored anywhere else.
                if (cc.startsWith("(")) cc = cc.substringAfter("(").substringBefore(")")
                val num = binding.editPhoneNumber.text.toString().trim()
                val fullPhone = "$cc$num"
                // Example: "+91" with an empty number field gives a 3-character string, which is
                // not saved.
                if (fullPhone.length > 3) {
                    SecurePreferences.savePhone(requireContext(), fullPhone)
                }
                // Fetch and save username + first name. The navigation below destroys this
                // fragment, so the fetch runs in the activity's scope with the app context.
                val appContext = requireContext().applicationContext
                requireActivity().lifecycleScope.launch {
                    // Only a TdApi.User result is stored; any other result, such as an error
                    // object, is ignored.
                    val me = TelegramClient.sendAsync(TdApi.GetMe())
                    if (me is TdApi.User) {
                        // The first active username is used, falling back to an empty string when
                        // there is none.
                        val username = me.usernames?.activeUsernames?.firstOrNull() ?: ""
                        val firstName = me.firstName ?: ""
                        SecurePreferences.saveUserInfo(appContext, firstName, username)
                    }
                }
                findNavController().navigate(R.id.action_login_to_home)
            }

            is TelegramClient.AuthState.Error -> {
                val msg = state.message

                // Check for flood/block errors first
                if (isFloodOrBlockError(msg)) {
                    showFloodErrorDialog(msg)
                    return
                }

                when {
                    // The visible form decides which field shows the error, and only the first
                    // visible match is handled.
                    binding.otpForm.visibility == View.VISIBLE -> {
                        otpAttempts++
                        if (otpAttempts >= MAX_OTP_ATTEMPTS) {
                            binding.txtOtpError.text = "Too many failed attempts. Please try again."
                            binding.txtOtpError.visibility = View.VISIBLE
                            // After the fifth wrong code the message stays up for two seconds,
                            // then the client is reset and the phone form is shown.
                            binding.root.postDelayed({
                                if (_binding == null) return@postDelayed
                                otpAttempts = 0
                                binding.txtOtpError.visibility = View.GONE
                                resetAndGoToPhone()
                            }, 2000)
                        } else {
                            binding.txtOtpError.text = "Invalid code. ${MAX_OTP_ATTEMPTS - otpAttempts} attempts remaining."
                            binding.txtOtpError.visibility = View.VISIBLE
                            // Below the limit the Verify button is re-enabled so the user can
                            // retry; at the limit it stays disabled until the reset.
                            binding.btnVerifyCode.isEnabled = true
                            binding.btnVerifyCode.text = "Verify"
                        }
                    }

                    binding.passwordForm.visibility == View.VISIBLE -> {
                        val friendly = when {
                            // The match ignores case; any other error text is shown as-is after
                            // "Error: ".
                            msg.contains("PASSWORD_HASH_INVALID", true) -> "Incorrect password. Please try again."
                            else -> "Error: $msg"
                        }
                        binding.txt2faError.text = friendly
                        binding.txt2faError.visibility = View.VISIBLE
                        binding.btnSubmitPassword.isEnabled = true
                        binding.btnSubmitPassword.text = "Submit"
                    }

                    binding.phoneForm.visibility == View.VISIBLE -> {
                        val friendly = when {
                            // Checks run in order and the first substring match wins.
                            msg.contains("PHONE_NUMBER_INVALID", true) -> "Please enter a valid phone number."
                            msg.contains("PHONE_NUMBER_FLOOD", true) -> "Too many attempts. Please try again later."
                            msg.contains("PHONE_NUMBER_BANNED", true) -> "This phone number is banned."
                            else -> "Error: $msg"
                        }
                        binding.txtPhoneError.text = friendly
                        binding.txtPhoneError.visibility = View.VISIBLE
                        binding.btnSendCode.isEnabled = true
                        binding.btnSendCode.text = "Continue"
                    }
                }
            }
            else -> {}
        }
    }

    private fun showForm(form: Form) {
        // Exactly one of the three forms is visible after this call, and each branch below resets
        // that form's button, label and error.
        binding.phoneForm.visibility = if (form == Form.PHONE) View.VISIBLE else View.GONE
        binding.otpForm.visibility = if (form == Form.OTP) View.VISIBLE else View.GONE
        binding.passwordForm.visibility = if (form == Form.PASSWORD) View.VISIBLE else View.GONE

        when (form) {
            Form.PHONE -> {
                // Continue is enabled only while the terms box is ticked, the same rule as the
                // checkbox listener.
                binding.btnSendCode.isEnabled = binding.cbTerms.isChecked
                binding.btnSendCode.text = "Continue"
                binding.txtPhoneError.visibility = View.GONE
            }
            Form.OTP -> {
                binding.btnVerifyCode.isEnabled = true
                binding.btnVerifyCode.text = "Verify"
                // The code and password fields are cleared on every entry, so a failed value is
                // never shown again.
                binding.editOtp.text?.clear()
                binding.txtOtpError.visibility = View.GONE
            }
            Form.PASSWORD -> {
                binding.btnSubmitPassword.isEnabled = true
                binding.btnSubmitPassword.text = "Submit"
                binding.edit2faPassword.text?.clear()
                binding.txt2faError.visibility = View.GONE
            }
        }
    }

    /**
     * Sets up the country code dropdown with AutoCompleteTextView.
     */
    private fun setupCountryCodeDropdown() {
        // Each entry is a calling code, one space, then a name; the click handler and the default
        // below split on that first space.
        val countries = listOf(
            "+91 India", "+1 USA", "+44 UK", "+61 Australia", "+49 Germany",
            "+33 France", "+81 Japan", "+86 China", "+55 Brazil", "+7 Russia",
            "+39 Italy", "+34 Spain", "+52 Mexico", "+82 South Korea",
            "+62 Indonesia", "+90 Turkey", "+966 Saudi Arabia", "+971 UAE",
            "+65 Singapore", "+60 Malaysia", "+66 Thailand", "+63 Philippines",
            "+84 Vietnam", "+92 Pakistan", "+880 Bangladesh", "+234 Nigeria",
            "+20 Egypt", "+27 South Africa", "+254 Kenya", "+31 Netherlands",
            "+46 Sweden", "+47 Norway", "+45 Denmark", "+358 Finland",
            "+48 Poland", "+380 Ukraine", "+420 Czech Republic", "+43 Austria",
            "+41 Switzerland", "+32 Belgium", "+351 Portugal", "+30 Greece",
            "+353 Ireland", "+64 New Zealand", "+972 Israel", "+54 Argentina",
            "+56 Chile", "+57 Colombia", "+51 Peru"
        )
        // The dropdown filters and shows these plain strings, while the field itself is given the
        // "(code) - name" form.
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, countries)
        binding.editCountryCode.setAdapter(adapter)

        binding.editCountryCode.setOnItemClickListener { _, _, position, _ ->
            val entry = countries[position]
            val parts = entry.split(" ", limit = 2)
            val callingCode = parts[0]
            val countryName = if (parts.size > 1) parts[1] else ""
            // Example: tapping "+44 UK" sets "(+44) - UK"; passing false stops the field from
            // filtering and reopening the dropdown.
            binding.editCountryCode.setText("($callingCode) - $countryName", false)
        }

        // A field still empty after the saved phone and SIM lookups defaults to the first entry,
        // "(+91) - India".
        if (binding.editCountryCode.text?.isEmpty() != false) {
            val parts = countries[0].split(" ", limit = 2)
            binding.editCountryCode.setText("(${parts[0]}) - ${if (parts.size > 1) parts[1] else ""}", false)
        }
    }

    /**
     * Tries to detect the country from the device's SIM card or network.
     */
    private fun prefillCountryCode() {
        try {
            // Any failure here, including a missing telephony service, is swallowed and leaves the
            // field empty for the dropdown default.
            val tm = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The network country is used when the SIM gives none, null or empty.
            val simCountry = tm.simCountryIso.takeUnless { it.isNullOrEmpty() } ?: tm.networkCountryIso
            if (!simCountry.isNullOrEmpty()) {
                // The ISO value is uppercased for lookup, e.g. "in" becomes "IN" and yields "(+91)
                // - India".
                val code = getCountryCodeFromIso(simCountry.uppercase())
                val name = getCountryNameFromIso(simCountry.uppercase())
                if (code != null) {
                    // An ISO code missing from the map gives a null code, so nothing is written.
                    binding.editCountryCode.setText("(+$code) - $name", false)
                }
            }
        } catch (_: Exception) {
            // Silently fail
        }
    }

    /**
     * Pre-fill the phone number fields from a raw phone string, splitting it
     * into the country code field and the remaining digits.
     */
    private fun fillPhoneNumber(fullNumber: String) {
        // Strip leading '+' for parsing
        val digits = fullNumber.removePrefix("+")

        var cc = "+"
        var remaining = digits

        // Example: "+14155550123" has 11 digits starting with 1, giving "+1" and "4155550123".
        if (digits.startsWith("1") && digits.length == 11) {
            // North American Numbering Plan: exactly 11 digits (1 + 10)
            cc += "1"
            remaining = digits.substring(1)
        } else if (digits.length > 10) {
            // Treat the digits beyond a 10-digit local number as the calling code (1 to 3 digits)
            val codeLength = (digits.length - 10).coerceIn(1, 3)
            cc += digits.substring(0, codeLength)
            remaining = digits.substring(codeLength)
        }

        // Ten digits or fewer fall through both branches, leaving "(+)" with every digit in the
        // number field, which the Continue check then rejects as too short.
        binding.editCountryCode.setText("($cc)", false)
        binding.editPhoneNumber.setText(remaining)
    }

    private fun getCountryCodeFromIso(iso: String): String? {
        // Returns null for codes not in the map; the map is rebuilt on every call.
        return mapOf(
            "IN" to "91", "US" to "1", "GB" to "44", "CA" to "1",
            "AU" to "61", "DE" to "49", "FR" to "33", "JP" to "81",
            "CN" to "86", "BR" to "55", "RU" to "7", "IT" to "39",
            "ES" to "34", "MX" to "52", "KR" to "82", "ID" to "62",
            "TR" to "90", "SA" to "966", "AE" to "971", "SG" to "65",
            "MY" to "60", "TH" to "66", "PH" to "63", "VN" to "84",
            "PK" to "92", "BD" to "880", "NG" to "234", "EG" to "20",
            "ZA" to "27", "KE" to "254", "NL" to "31", "SE" to "46",
            "NO" to "47", "DK" to "45", "FI" to "358", "PL" to "48",
            "UA" to "380", "CZ" to "420", "AT" to "43", "CH" to "41",
            "BE" to "32", "PT" to "351", "GR" to "30", "IE" to "353",
            "NZ" to "64", "IL" to "972", "AR" to "54", "CL" to "56",
            "CO" to "57", "PE" to "51"
        )[iso]
    }

    /**
     * Unknown codes return the ISO string itself instead of null.
     */
    private fun getCountryNameFromIso(iso: String): String {
        return mapOf(
            "IN" to "India", "US" to "USA", "GB" to "UK", "CA" to "Canada",
            "AU" to "Australia", "DE" to "Germany", "FR" to "France",
            "JP" to "Japan", "CN" to "China", "BR" to "Brazil", "RU" to "Russia",
            "IT" to "Italy", "ES" to "Spain", "MX" to "Mexico",
            "KR" to "South Korea", "ID" to "Indonesia", "TR" to "Turkey",
            "SA" to "Saudi Arabia", "AE" to "UAE", "SG" to "Singapore",
            "MY" to "Malaysia", "TH" to "Thailand", "PH" to "Philippines",
            "VN" to "Vietnam", "PK" to "Pakistan", "BD" to "Bangladesh",
            "NG" to "Nigeria", "EG" to "Egypt", "ZA" to "South Africa",
            "KE" to "Kenya", "NL" to "Netherlands", "SE" to "Sweden",
            "NO" to "Norway", "DK" to "Denmark", "FI" to "Finland",
            "PL" to "Poland", "UA" to "Ukraine", "CZ" to "Czech Republic",
            "AT" to "Austria", "CH" to "Switzerland", "BE" to "Belgium",
            "PT" to "Portugal", "GR" to "Greece", "IE" to "Ireland",
            "NZ" to "New Zealand", "IL" to "Israel", "AR" to "Argentina",
            "CL" to "Chile", "CO" to "Colombia", "PE" to "Peru"
        )[iso] ?: iso
    }

    /**
     * Shows the "Didn't receive the code?" dialog asking to confirm phone number.
     */
    private fun showDidntReceiveCodeDialog() {
        // Same parsing as the Continue button, so the dialog shows e.g. "+91 9876543210" with a
        // space between the parts.
        var cc = binding.editCountryCode.text.toString().trim()
        if (cc.startsWith("(")) cc = cc.substringAfter("(").substringBefore(")")
        val num = binding.editPhoneNumber.text.toString().trim()
        val shownPhone = "$cc $num"

        AlertDialog.Builder(requireContext())
            .setTitle("Didn't receive the code?")
            .setMessage("Is this your correct phone number?\n\n$shownPhone\n\n" +
                "Note: Telegram sends the verification code to your Telegram app, " +
                "not via SMS. Please check your Telegram app on another device for the code.")
            .setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
                // "No" restarts authentication and returns to the phone form; "Yes" only closes
                // the dialog.
                resetAndGoToPhone()
            }
            .show()
    }

    /**
     * Determines if the error is a flood/block/session error that should
     * trigger the comprehensive error dialog.
     */
    private fun isFloodOrBlockError(message: String): Boolean {
        // Two entries apply only once five failed codes are counted while that form is shown;
        // otherwise they are blank and the filter drops them, since any message contains the empty
        // string and would match.
        val floodErrors = listOf(
            "FLOOD_WAIT", "FLOOD_PREMIUM_WAIT",
            "AUTH_RESTART", "SESSION_PASSWORD_NEEDED",
            if (binding.passwordForm.visibility == View.VISIBLE && otpAttempts >= MAX_OTP_ATTEMPTS) "PASSWORD_HASH_INVALID" else "",
            "PHONE_CODE_EXPIRED",
            if (binding.otpForm.visibility == View.VISIBLE && otpAttempts >= MAX_OTP_ATTEMPTS) "PHONE_CODE_INVALID" else "",
            "CODE_HASH_INVALID",
            "PHONE_NUMBER_FLOOD", "PHONE_NUMBER_BANNED",
            "FRESH_RESET_AUTHORISATION_FORBIDDEN",
            "SESSION_REVOKED", "SESSION_EXPIRED"
        ).filter { it.isNotEmpty() }
        // Plain substring match ignoring case, so a message matches when it contains any listed
        // name.
        return floodErrors.any { message.contains(it, ignoreCase = true) }
    }

    /**
     * Shows a comprehensive error dialog for flood/block/session errors.
     * The dialog navigates the user back to the phone number entry form.
     */
    private fun showFloodErrorDialog(errorMessage: String) {
        val title = "Authentication Error"
        val message = when {
            errorMessage.contains("FLOOD_WAIT", ignoreCase = true) -> {
                // Try to extract the wait time
                val waitSeconds = Regex("[^0-9]").replace(errorMessage, "")
                if (waitSeconds.isNotEmpty()) {
                    val seconds = waitSeconds.toInt()
                    "Too many attempts. Please wait ${formatFloodWait(seconds)} before trying again."
                } else {
                    "Too many attempts. Please try again later."
                }
            }
            // Branches are tested in order; FLOOD_PREMIUM_WAIT does not contain "FLOOD_WAIT" and
            // so falls to the generic message.
            errorMessage.contains("PHONE_CODE_EXPIRED", ignoreCase = true) ->
                "The verification code has expired. Please request a new code."
            errorMessage.contains("PHONE_NUMBER_BANNED", ignoreCase = true) ->
                "This phone number has been banned from Telegram."
            errorMessage.contains("PHONE_NUMBER_FLOOD", ignoreCase = true) ->
                "Too many login attempts with this number. Please try again later."
            errorMessage.contains("SESSION_REVOKED", ignoreCase = true) ||
            errorMessage.contains("SESSION_EXPIRED", ignoreCase = true) ->
                "Your session has expired. Please log in again."
            errorMessage.contains("AUTH_RESTART", ignoreCase = true) ->
                "Authentication was restarted by Telegram. Please try again."
            else ->
                "Authentication failed: $errorMessage. Please try again."
        }

        // requireContext would throw once the fragment is detached, so no dialog is shown then.
        if (!isAdded) return

        // The dialog cannot be cancelled, so OK and its reset are the only way to close it.
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                resetAndGoToPhone()
            }
            .show()
    }

    /**
     * Formats a FLOOD_WAIT duration from seconds to a human-readable string.
     */
    private fun formatFloodWait(seconds: Int): String {
        return when {
            // Example: 3725 gives "1h 2m", 125 gives "2m 5s", and 45 gives "45s"; leftover seconds
            // are dropped in the hour form.
            seconds >= 3600 -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
            seconds >= 60 -> "${seconds / 60}m ${seconds % 60}s"
            else -> "${seconds}s"
        }
    }

    /**
     * Resets auth and navigates back to the phone number entry form.
     */
    private fun resetAndGoToPhone() {
        // The client is reset, both counters are cleared, and the client is initialized again
        // before the phone form is shown, so the next phone submission starts a new attempt.
        TelegramClient.resetAuth()
        otpAttempts = 0
        isDemoLoginInProgress = false
        TelegramClient.initialize(requireContext())
        showForm(Form.PHONE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views, since the fragment can outlive its view; this
        // is what the _binding null checks in the delayed callbacks rely on.
        _binding = null
    }
}
