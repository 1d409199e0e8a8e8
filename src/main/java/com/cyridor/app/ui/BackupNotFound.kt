package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.util.AppToast

fun CyriDorFragment.backupNotFound(progressDialog: AlertDialog, notificationManager: NotificationManager) {
    progressDialog.dismiss()
    // Uses the download notification id, the same id every failure handler here cancels.
    notificationManager.cancel(CyriDorFragment.DOWNLOAD_NOTIFICATION_ID)
    AppToast.show(requireContext(), "Backup file not found in cloud", true)
}
