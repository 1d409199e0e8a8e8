/*
 * Backs the settings screen, which shows the saved phone, the backup source and restore folders,
 * and a masked secret password, and handles each settings row. The two folder pickers keep a
 * lasting grant on the chosen tree URI. They store both the URI and a readable path in the
 * "cyridor_prefs" shared preferences, and loadSavedSettings reads the readable path back on the
 * next visit. The secret password can be set once, behind a live strength meter, and is also
 * required before a metadata sync. Logout clears the sessions and resets navigation to login.
 * Views are reached through binding, which is valid only between onCreateView and onDestroyView.
 */
package com.cyridor.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cyridor.app.R
import com.cyridor.app.data.AppDefaults
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.databinding.FragmentSettingsBinding
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.service.MetadataSyncHelper
import com.cyridor.app.telegram.TelegramClient
import com.cyridor.app.util.AppToast
import java.net.Proxy
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so every click handler and dialog
     * callback that touches binding must run while the view exists.
     */
    private val binding get() = _binding!!

    private val httpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .build()

    /**
     * Registered as a property initializer because the launcher must exist before the fragment is
     * started. A null uri means the user cancelled. Taking a persistable grant keeps the tree
     * readable after the app restarts.
     */
    private val imageFolderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            // The readable path is used only for display. The raw URI string is stored separately
            // because that is what gives access to the folder.
            val path = getPathFromUri(uri)
            binding.tvImageFolder.text = path
            savePreference("backup_source", uri.toString())
            savePreference("backup_source_display", path)
        }
    }

    /**
     * Same flow as the source picker, but it also asks for write access to the chosen tree.
     */
    private val downloadFolderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            val path = getPathFromUri(uri)
            binding.tvDownloadFolder.text = path
            savePreference("restore_location", uri.toString())
            savePreference("restore_location_display", path)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadSavedSettings()
        setupClickListeners()
    }

    private fun loadSavedSettings() {
        // This is the same preferences file that savePreference writes to, so the display keys
        // stored by the pickers are read back here.
        val prefs = requireContext().getSharedPreferences("cyridor_prefs", Context.MODE_PRIVATE)

        // Account info
        val phone = SecurePreferences.getSavedPhone(requireContext())
        // A null phone shows "Not connected" instead of a blank label.
        binding.tvTelegramAccount.text = phone ?: "Not connected"

        // Backup source
        val backupSource = prefs.getString("backup_source_display", null)
            ?: AppDefaults.getBackupSourcePath(requireContext())
        // If the user has never picked a folder, the AppDefaults path is shown, and nothing is
        // written to preferences until a folder is picked.
        binding.tvImageFolder.text = backupSource

        // Restore location
        val restoreLocation = prefs.getString("restore_location_display", null)
            ?: AppDefaults.getRestoreLocationPath(requireContext())
        binding.tvDownloadFolder.text = restoreLocation

        // Secret Password status (show the masked short form of its hash)
        val secretPasswordShort = SecurePreferences.getSecretPasswordShort(requireContext())
        // If no password is set, the label keeps whatever text the layout gives it.
        secretPasswordShort?.let { binding.tvSecretPassword.text = "••••$it" }
    }

    private fun setupClickListeners() {
        // Image source folder (backup source) - native folder picker
        binding.itemImageFolder.setOnClickListener {
            // Passing null lets the system picker open at its own default location.
            imageFolderPicker.launch(null)
        }

        // Download/restore destination - native folder picker
        binding.itemDownloadFolder.setOnClickListener {
            downloadFolderPicker.launch(null)
        }

        // Secret Password
        binding.itemSecretPassword.setOnClickListener {
            showPasswordDialog()
        }

        // Backup/sync Telegram metadata
        binding.itemBackupMetadata.setOnClickListener {
            backupMetadata()
        }

        binding.itemAbout.setOnClickListener {
            showAboutDialog()
        }

        binding.itemPrivacyPolicy.setOnClickListener {
            val privacyUrl = getString(R.string.privacy_policy_url)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
            startActivity(intent)
        }

        // Logout
        binding.itemLogout.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout") { _, _ ->
                    // Logout from Telegram (skip if demo mode)
                    if (!DemoHelper.isDemoMode(requireContext())) {
                        // Demo mode has no Telegram session to end. The demo session and the
                        // secure session are cleared in both cases.
                        TelegramClient.logout()
                    }
                    // Clear demo session too
                    DemoHelper.clearDemoSession(requireContext())
                    
                    SecurePreferences.clearSession(requireContext())

                    // Navigate to login (clear back stack)
                    val navController = requireActivity()
                        .findNavController(R.id.nav_host_fragment)
                    // Popping the whole nav_graph inclusively empties the back stack, so Back from
                    // login cannot return to settings.
                    navController.popBackStack(R.id.nav_graph, true)
                    navController.navigate(R.id.loginFragment)
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun showPasswordDialog() {
        // The password can only be set once. An existing hash blocks the dialog entirely.
        if (SecurePreferences.getSecretPasswordHash(requireContext()) != null) {
            AppToast.show(requireContext(), "Secret password is already configured")
            return
        }
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_secret_password, null)
        
        val editPassword = dialogView.findViewById<TextInputEditText>(R.id.editPassword)
        val editConfirmPassword = dialogView.findViewById<TextInputEditText>(R.id.editConfirmPassword)
        val strengthBar = dialogView.findViewById<ProgressBar>(R.id.strengthBar)
        val tvStrengthLabel = dialogView.findViewById<TextView>(R.id.tvStrengthLabel)

        // Recomputes strength on every edit, so the bar, label and colour follow the typed text.
        editPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val password = s.toString()
                val strength = calculatePasswordStrength(password)
                strengthBar.progress = strength.level
                tvStrengthLabel.text = strength.label
                tvStrengthLabel.setTextColor(strength.color)
                
                // mutate gives this bar its own drawable state, so the tint does not spread to
                // other bars that share the resource. The result is then assigned back.
                val progressDrawable = strengthBar.progressDrawable?.mutate()
                progressDrawable?.colorFilter = BlendModeColorFilter(strength.color, BlendMode.SRC_IN)
                strengthBar.progressDrawable = progressDrawable
            }
        })

        // The positive button gets a null listener here and a real one after show. A failed check
        // then returns early without the dialog closing itself.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Set Secret Password")
            .setView(dialogView)
            .setPositiveButton("Set", null)
            .setNegativeButton("Cancel", null)
            .create()

        dialog.show()

        // getButton returns a button only after show, which is why this follows dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val password = editPassword.text.toString()
            val confirm = editConfirmPassword.text.toString()

            if (password.isEmpty()) {
                AppToast.show(requireContext(), "Password cannot be empty")
                return@setOnClickListener
            }

            val strength = calculatePasswordStrength(password)
            // A level of 3 or more needs a score of at least 3. For example, "abcdefgh1" scores 2
            // (length 8 and a digit) and is rejected. "Abcdefgh1" adds mixed case, reaches 3 and
            // passes, even without a symbol.
            if (strength.level < 3) {
                AppToast.show(
                    requireContext(),
                    "Password is too weak. Use 8+ characters with uppercase, numbers, and symbols."
                )
                return@setOnClickListener
            }

            // The match check runs after the strength check, so a weak password is reported as
            // weak even when the two fields differ.
            if (password != confirm) {
                AppToast.show(requireContext(), "Passwords don't match")
                return@setOnClickListener
            }

            SecurePreferences.saveSecretPassword(requireContext(), password)
            
            // Update UI with the masked short form
            val secretPasswordShort = SecurePreferences.getSecretPasswordShort(requireContext())
            // The short form is read back from SecurePreferences after saving, so the label
            // matches what loadSavedSettings will show next time.
            binding.tvSecretPassword.text = "••••$secretPasswordShort"
            
            AppToast.show(requireContext(), "Password saved securely")
            dialog.dismiss()
        }
    }

    private fun showAboutDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_about, null)

        val tvAboutVersion = dialogView.findViewById<TextView>(R.id.tvAboutVersion)
        val tvAboutReleaseDate = dialogView.findViewById<TextView>(R.id.tvAboutReleaseDate)
        val btnBuyCoffee = dialogView.findViewById<MaterialButton>(R.id.btnBuyCoffee)
        val btnCloseAbout = dialogView.findViewById<ImageButton>(R.id.btnCloseAbout)

        tvAboutVersion.text = "Version ${getString(R.string.app_version)}"
        tvAboutReleaseDate.text = "Released ${getString(R.string.app_release_date)}"

        // The dialog has no builder buttons. It closes through btnCloseAbout or the usual back or
        // outside touch.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        btnCloseAbout.setOnClickListener {
            dialog.dismiss()
        }

        btnBuyCoffee.setOnClickListener {
            val coffeeUrl = getString(R.string.app_buy_coffee_url)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(coffeeUrl))
            startActivity(intent)
        }

        dialog.show()
    }

    /**
     * level feeds strengthBar.progress directly: 0 only for an empty password, 1 to 4 otherwise.
     */
    private data class PasswordStrength(val level: Int, val label: String, val color: Int)

    private fun calculatePasswordStrength(password: String): PasswordStrength {
        if (password.isEmpty()) return PasswordStrength(0, "", Color.GRAY)

        var score = 0
        /**
         * Five independent checks each add one, so the score ranges from 0 to 5. For example,
         * "Password1!" has length 10 (+1, not 12), mixed case (+1), a digit (+1) and a symbol
         * (+1), which makes 4, or "Strong". Spaces and punctuation both count as symbols.
         */
        if (password.length >= 8) score++
        if (password.length >= 12) score++
        if (password.any { it.isUpperCase() } && password.any { it.isLowerCase() }) score++
        if (password.any { it.isDigit() }) score++
        if (password.any { !it.isLetterOrDigit() }) score++

        return when {
            // A non-empty password with a score of 0, such as "abc", still maps to level 1, so the
            // bar never shows empty while text is present.
            score <= 1 -> PasswordStrength(1, "Weak", Color.parseColor("#D32F2F"))
            score == 2 -> PasswordStrength(2, "Fair", Color.parseColor("#F57C00"))
            score == 3 -> PasswordStrength(3, "Good", Color.parseColor("#FBC02D"))
            else -> PasswordStrength(4, "Strong", Color.parseColor("#388E3C"))
        }
    }

    private fun savePreference(key: String, value: Boolean) {
        val prefs = requireContext().getSharedPreferences("cyridor_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun savePreference(key: String, value: String) {
        val prefs = requireContext().getSharedPreferences("cyridor_prefs", Context.MODE_PRIVATE)
        // apply saves in the background without blocking the click handler.
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Only the last segment of the tree URI is used. For example, "primary:DCIM/Camera" becomes
     * "/storage/emulated/0/DCIM/Camera", and a "raw:" prefix is just removed. Segments from other
     * providers are shown unchanged.
     */
    private fun getPathFromUri(uri: Uri): String {
        // Try to get a readable path from the URI
        val lastPathSegment = uri.lastPathSegment ?: uri.toString()
        // Extract path from document URI format like "primary:DCIM/Camera"
        return lastPathSegment
            .replace("primary:", "/storage/emulated/0/")
            .replace("raw:", "")
    }

    /**
     * Syncs metadata through [MetadataSyncHelper], showing progress in a non-cancelable dialog.
     */
    private fun backupMetadata() {
        // Checks run in this order: signed in, demo mode, an upload already running, then a secret
        // password. The first one that fails shows a toast and stops.
        if (!SecurePreferences.isLoggedIn(requireContext())) {
            AppToast.show(requireContext(), "Please sign in first")
            return
        }

        if (DemoHelper.isDemoMode(requireContext())) {
            AppToast.show(requireContext(), "Metadata sync simulated (Demo)")
            return
        }

        if (TelegramClient.isUploading) {
            AppToast.show(requireContext(), "An upload is already in progress")
            return
        }

        // Check if secret password is set (required for encryption)
        if (SecurePreferences.getSecretPasswordHash(requireContext()) == null) {
            AppToast.show(requireContext(), "Set a secret password first to encrypt your data")
            return
        }

        // Show progress dialog
        val progressView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_upload_progress, null)
        val progressBar = progressView.findViewById<ProgressBar>(R.id.progressBar)
        val tvProgressPercent = progressView.findViewById<TextView>(R.id.tvProgressPercent)
        val tvProgressStatus = progressView.findViewById<TextView>(R.id.tvProgressStatus)

        tvProgressStatus.text = "Checking sync status..."
        // Stays indeterminate with the count hidden until the first progress callback arrives.
        progressBar.isIndeterminate = true
        tvProgressPercent.visibility = View.GONE

        // Back and outside touches cannot close it. Cancel calls TelegramClient.cancelUpload, and
        // the coroutine below still runs until syncMetadata returns.
        val progressDialog = AlertDialog.Builder(requireContext())
            .setView(progressView)
            .setCancelable(false)
            .setNegativeButton("Cancel") { _, _ ->
                TelegramClient.cancelUpload()
                AppToast.show(requireContext(), "Sync cancelled")
            }
            .create()

        progressDialog.show()

        // Tied to the view's lifecycle scope, so the coroutine is cancelled when the view is
        // destroyed instead of reaching the dismiss and toast afterwards.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = MetadataSyncHelper.syncMetadata(
                requireContext(),
                object : MetadataSyncHelper.SyncProgressListener {
                    override fun onStatusUpdate(status: String) {
                        // Posting to the view runs the update on the main thread, whichever thread
                        // calls the listener.
                        tvProgressStatus.post { tvProgressStatus.text = status }
                    }
                    override fun onProgressUpdate(progress: Int, max: Int) {
                        progressBar.post {
                            // The first progress call switches the bar to determinate. For
                            // example, progress 3 with max 10 shows "3 / 10".
                            progressBar.isIndeterminate = false
                            progressBar.max = max
                            progressBar.progress = progress
                            tvProgressPercent.visibility = View.VISIBLE
                            tvProgressPercent.text = "$progress / $max"
                        }
                    }
                    // Left empty because the outcome is handled from the return value of
                    // syncMetadata.
                    override fun onComplete(result: MetadataSyncHelper.SyncResult) {}
                }
            )

            progressDialog.dismiss()
            // The third argument is true exactly when the sync failed.
            AppToast.show(requireContext(), result.message, !result.success)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references, since the fragment can outlive its view, for example while
        // it sits on the back stack.
        _binding = null
    }
}
