/*
 * Returns the whole decrypted file as one string, decoded as UTF-8 by default.
 */
package com.cyridor.app.service

import java.io.File

private fun readDecryptedJson(decryptedFile: File): String = decryptedFile.readText()
