package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.util.AppToast

fun CyriDorFragment.downloadFailed(progressDialog: AlertDialog, notificationManager: NotificationManager) {
    progressDialog.dismiss()
    // Clears notification 2001, the id every failure handler here cancels.
    notificationManager.cancel(2001)
    AppToast.show(requireContext(), "Download failed")
}
