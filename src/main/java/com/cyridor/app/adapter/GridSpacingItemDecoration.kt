package com.cyridor.app.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts spacing pixels around each grid cell. Rows that take all spanCount spans (the date
 * headers) get only the top gap.
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val params = view.layoutParams as? GridLayoutManager.LayoutParams
        if (params != null && params.spanSize == spanCount) {
            outRect.set(0, spacing, 0, 0)
        } else {
            outRect.set(spacing, spacing, spacing, spacing)
        }
    }
}
