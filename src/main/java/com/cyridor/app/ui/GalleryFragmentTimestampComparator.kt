package com.cyridor.app.ui

import kotlin.comparisons.compareValues

// Orders photo data by timestamp, newest first
class GalleryFragmentTimestampComparator : Comparator<GalleryFragment.PhotoData> {
    /**
     * The arguments are swapped, so a larger timestamp sorts first, for example 200 before 100.
     */
    override fun compare(a: GalleryFragment.PhotoData, b: GalleryFragment.PhotoData): Int {
        return compareValues(b.timestamp, a.timestamp)
    }
}
