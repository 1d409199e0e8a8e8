/*
 * Returns the photo list produced by the fragment's media store query.
 */
package com.cyridor.app.ui

internal suspend fun scanPhotos(fragment: GalleryFragment): List<GalleryFragment.PhotoData> =
    fragment.queryMediaStore()
