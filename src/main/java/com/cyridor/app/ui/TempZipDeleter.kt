/*
 * Deletes the temporary zip if one exists and returns null when there is none.
 */
package com.cyridor.app.ui

import java.io.File

class TempZipDeleter(
    private val tempZipFile: File?
) {

    suspend fun delete(): Boolean? {
        return tempZipFile?.delete()
    }

}
