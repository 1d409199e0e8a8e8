/*
 * Hashes the referenced zip through the fragment; throws if no file is set.
 */
package com.cyridor.app.ui

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun computeZipHash(fragment: GalleryFragment, tempZipFile: Ref.ObjectRef<File?>): String =
    fragment.computeFileHash(tempZipFile.element!!)
