/*
 * Closes any open upload dialog and shows an alert saying identical backup content already exists,
 * returning that alert.
 */
package com.cyridor.app.ui

import androidx.appcompat.app.AlertDialog

internal suspend fun showAlreadyBackedUpDialog(fragment: GalleryFragment): AlertDialog {
    fragment.uploadDialog?.dismiss()
    return AlertDialog.Builder(fragment.requireContext())
        .setTitle("Already Backed Up")
        .setMessage("A backup with the same content already exists in your cloud storage.")
        .setPositiveButton("OK", null)
        .show()
}
