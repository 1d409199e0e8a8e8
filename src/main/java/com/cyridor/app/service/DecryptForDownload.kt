/*
 * Passes the encrypted file and secret hash to CryptoHelper.decryptFile, along with the context's
 * cache directory, and returns its result.
 */
package com.cyridor.app.service

import android.content.Context
import com.cyridor.app.util.CryptoHelper
import java.io.File

private fun decryptForDownload(encryptedFile: File, secretHash: String, context: Context): CryptoHelper.CryptoResult =
    CryptoHelper.decryptFile(encryptedFile, secretHash, context.cacheDir)
