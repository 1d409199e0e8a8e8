/*
 * Ends a failed decryption: closes the progress dialog, clears the download notification and
 * toasts the reason.
 */
package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.util.AppToast
import com.cyridor.app.util.CryptoHelper

fun CyriDorFragment.decryptFailed(
    progressDialog: AlertDialog,
    notificationManager: NotificationManager,
    decryptResult: CryptoHelper.CryptoResult
) {
    progressDialog.dismiss()
    notificationManager.cancel(CyriDorFragment.DOWNLOAD_NOTIFICATION_ID)
    // A null error falls back to the fixed message.
    AppToast.show(requireContext(), decryptResult.error ?: "Decryption failed", true)
}
