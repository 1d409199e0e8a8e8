package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.util.AppToast

fun CyriDorFragment.backupNotFound(progressDialog: AlertDialog, notificationManager: NotificationManager) {
    progressDialog.dismiss()
    // Uses notification id 2001, the same id every failure handler here cancels.
    notificationManager.cancel(2001)
    AppToast.show(requireContext(), "Backup file not found in cloud", true)
}
