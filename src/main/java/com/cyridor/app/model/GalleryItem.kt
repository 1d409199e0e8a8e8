/*
 * Models the two kinds of rows in a sectioned media list, date headers and photo or video entries,
 * linked by a shared sectionIndex.
 */
package com.cyridor.app.model

import android.net.Uri

sealed class GalleryItem {
    data class DateHeader(
        val date: String,
        val sectionIndex: Int,
        var photoCount: Int = 0,
        var isAllSelected: Boolean = false
    ) : GalleryItem()

    /**
     * Its var flags are constructor properties, so they count in equals and hashCode, and toggling
     * isSelected or isUploaded changes equality.
     */
    data class Photo(
        val uri: Uri,
        val sectionIndex: Int,
        val fileSize: Long = 0L,
        val isVideo: Boolean = false,
        var isSelected: Boolean = false,
        var isUploaded: Boolean = false
    ) : GalleryItem()
}
