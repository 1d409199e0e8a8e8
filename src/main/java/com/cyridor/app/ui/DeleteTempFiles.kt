/*
 * Deletes both temp files if set; the result reflects only the encrypted file.
 */
package com.cyridor.app.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun deleteTempFiles(tempZipFile: Ref.ObjectRef<File?>, tempEncFile: Ref.ObjectRef<File?>): Boolean? {
    tempZipFile.element?.delete()
    return tempEncFile.element?.delete()
}
