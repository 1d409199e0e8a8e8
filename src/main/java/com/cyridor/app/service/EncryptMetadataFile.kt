/*
 * Encrypts a metadata file through CryptoHelper with the given secret hash, handing it the
 * context's cache directory.
 */
package com.cyridor.app.service

import android.content.Context
import com.cyridor.app.util.CryptoHelper
import java.io.File

private fun encryptMetadataFile(
    metaFile: File,
    secretHash: String,
    context: Context
): CryptoHelper.CryptoResult {
    return CryptoHelper.encryptFile(
        metaFile,
        secretHash,
        context.cacheDir
    )
}
