/*
 * Moves the referenced zip to renamedZip; returns false if the rename fails.
 */
package com.cyridor.app.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun renameZip(tempZipFile: Ref.ObjectRef<File?>, renamedZip: File): Boolean =
    tempZipFile.element!!.renameTo(renamedZip)
