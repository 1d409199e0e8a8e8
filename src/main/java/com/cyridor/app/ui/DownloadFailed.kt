package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.util.AppToast

fun CyriDorFragment.downloadFailed(progressDialog: AlertDialog, notificationManager: NotificationManager) {
    progressDialog.dismiss()
    // Clears the download notification, the id every failure handler here cancels.
    notificationManager.cancel(CyriDorFragment.DOWNLOAD_NOTIFICATION_ID)
    AppToast.show(requireContext(), "Download failed")
}
