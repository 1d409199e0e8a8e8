/*
 * Same as deleteTempFiles: removes both files, returning null when no encrypted file is set.
 */
package com.cyridor.app.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun deleteTempFilesAgain(tempZipFile: Ref.ObjectRef<File?>, tempEncFile: Ref.ObjectRef<File?>): Boolean? {
    tempZipFile.element?.delete()
    return tempEncFile.element?.delete()
}
