/*
 * Deletes the referenced zip, same as deleteZip; returns null if unset.
 */
package com.cyridor.app.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun deleteZipAgain(tempZipFile: Ref.ObjectRef<File?>): Boolean? = tempZipFile.element?.delete()
