/*
 * Deletes the referenced zip; returns null when the reference holds no file.
 */
package com.cyridor.app.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun deleteZip(tempZipFile: Ref.ObjectRef<File?>): Boolean? = tempZipFile.element?.delete()
