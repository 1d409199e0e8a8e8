/*
 * Hosts the three main tabs under a bottom navigation bar and switches between them by hiding and
 * showing child fragments, so each tab keeps its state. When the view is created it initializes
 * the Telegram client outside demo mode and sends signed-out users to login. Otherwise it requests
 * media permissions before any tab is added. The selected tab survives recreation, and restored
 * tab fragments are found again by their class-name tag, the same tag showFragmentForTab adds them
 * with.
 */
package com.cyridor.app.ui

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.cyridor.app.R
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.telegram.TelegramClient

class HomeFragment : Fragment() {

    // After recreation the restored tab fragments are used again; new ones are made only for tabs
    // that were never shown.
    private val galleryFragment by lazy { childFragmentManager.findFragmentByTag(GalleryFragment::class.java.name) ?: GalleryFragment() }
    private val cyriDorFragment by lazy { childFragmentManager.findFragmentByTag(CyriDorFragment::class.java.name) ?: CyriDorFragment() }
    private val settingsFragment by lazy { childFragmentManager.findFragmentByTag(SettingsFragment::class.java.name) ?: SettingsFragment() }
    
    private var activeFragment: Fragment? = null
    /**
     * Defaults to the gallery tab; onSaveInstanceState saves it under "selected_tab" and onCreate
     * restores it.
     */
    private var selectedTabId: Int = R.id.nav_gallery
    private var _binding: com.cyridor.app.databinding.FragmentHomeBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            selectedTabId = savedInstanceState.getInt("selected_tab", R.id.nav_gallery)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = com.cyridor.app.databinding.FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!DemoHelper.isDemoMode(requireContext())) {
            TelegramClient.initialize(requireContext())
        }

        if (!com.cyridor.app.data.SecurePreferences.isLoggedIn(requireContext())) {
            // Navigation is posted so it runs after onViewCreated returns. The early return keeps
            // signed-out users from seeing permission prompts or tabs.
            view.post {
                findNavController().navigate(R.id.action_home_to_login)
            }
            return
        }
        checkPermissionsAndLoad()
    }

    /**
     * Permissions to request: on API 33 and up, media images, media video and notifications; below
     * that, read storage, plus write storage on API 29 and lower.
     */
    private fun getRequiredPermissions(): Array<String> {
        val perms = mutableListOf<String>()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
            perms.add(Manifest.permission.READ_MEDIA_VIDEO)
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        return perms.toTypedArray()
    }

    /**
     * Only media access counts as required. On API 33 and up, the notification permission is
     * requested but not checked, so denying it doesn't block the app. API 30 to 32 need only read
     * storage.
     */
    private fun areAllRequiredPermissionsGranted(): Boolean {
        val required = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return required.all { androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
    }

    /**
     * The results map is ignored and grant state is read again, so a partial grant is judged by
     * the same rule as the first check.
     */
    private val allPermissionsLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (areAllRequiredPermissionsGranted()) {
            loadUI()
        } else {
            showPermissionRequiredDialog()
        }
    }

    private fun checkPermissionsAndLoad() {
        if (areAllRequiredPermissionsGranted()) {
            loadUI()
        } else {
            allPermissionsLauncher.launch(getRequiredPermissions())
        }
    }

    // After the user interacts with the system dialog, we re-check permissions and load UI.
    private fun showPermissionRequiredDialog() {
        // The dialog can't be cancelled, so the user must either ask again or close the activity.
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Permissions Required")
            .setMessage("CyriDor needs access to your photos and videos to display and back up your media. These permissions are required for the app to work properly.")
            .setCancelable(false)
            .setPositiveButton("Allow") { _, _ ->
                allPermissionsLauncher.launch(getRequiredPermissions())
            }
            .setNegativeButton("Exit") { _, _ ->
                requireActivity().finish()
            }
            .show()
    }

    /**
     * Shows the saved tab first, then attaches the listener; reselecting the current tab does
     * nothing. Setting selectedItemId last only syncs the bar's highlight, because the listener
     * returns early for the current tab.
     */
    private fun loadUI() {
        showFragmentForTab(selectedTabId)

        binding.bottomNavigation.setOnItemSelectedListener { item ->
            if (item.itemId == selectedTabId) return@setOnItemSelectedListener true
            selectedTabId = item.itemId
            showFragmentForTab(item.itemId)
            true
        }

        binding.bottomNavigation.selectedItemId = selectedTabId
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selected_tab", selectedTabId)
    }

    /**
     * Unknown ids fall back to the gallery. It returns early when the target is already active, so
     * repeated loadUI calls add no transactions. Otherwise it hides the current tab, then shows
     * the target if it is already added or adds it under its class name the first time.
     */
    private fun showFragmentForTab(itemId: Int) {
        val targetFragment: Fragment = when (itemId) {
            R.id.nav_gallery -> galleryFragment
            R.id.nav_cyridor -> cyriDorFragment
            R.id.nav_settings -> settingsFragment
            else -> galleryFragment
        }
        if (targetFragment == activeFragment) return

        val transaction = childFragmentManager.beginTransaction()
        activeFragment?.let { transaction.hide(it) }
        if (targetFragment.isAdded) {
            transaction.show(targetFragment)
        } else {
            transaction.add(R.id.contentContainer, targetFragment, targetFragment.javaClass.name)
        }
        transaction.commit()
        activeFragment = targetFragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
