package com.cyridor.app.ui

import com.cyridor.app.util.CryptoHelper
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Throws if the ref holds null; the encryption is given the app's cache directory.
 */
internal suspend fun encryptZip(fragment: GalleryFragment, tempZipFile: Ref.ObjectRef<File?>, secretHash: String): CryptoHelper.CryptoResult =
    CryptoHelper.encryptFile(tempZipFile.element!!, secretHash, fragment.requireContext().cacheDir) { progress ->
        // Progress is reported off the main thread, so the UI update is posted to the view.
        fragment.uploadProgressBar?.post {
            // The views are null-checked again when the post runs.
            fragment.uploadProgressBar?.progress = progress
            fragment.uploadPercentText?.text = "$progress%"
        }
    }
