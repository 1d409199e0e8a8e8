/*
 * Tells a GridLayoutManager how many columns each gallery item spans, looked up by adapter
 * position.
 */
package com.cyridor.app.ui

import androidx.recyclerview.widget.GridLayoutManager
import com.cyridor.app.model.GalleryItem

/**
 * Span size lookup for gallery layout.
 */
internal class GallerySpanSizeLookup(
    private val items: List<GalleryItem>,
    private val spanCount: Int
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // Date headers take the full span so each one starts its own row, while each photo fills
        // one column.
        return when (items[position]) {
            is GalleryItem.DateHeader -> spanCount
            is GalleryItem.Photo -> 1
        }
    }
}
