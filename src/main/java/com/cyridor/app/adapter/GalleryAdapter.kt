/*
 * Shows a flat list of date headers and photos as a four-column grid and keeps multi-select state
 * on the GalleryItem objects themselves, so every rebind redraws from their isSelected and
 * isAllSelected flags. The shared selectionMode flag is switched on by a long press or a header
 * checkbox and off once nothing is selected; both switches rebind the whole list. Every attempt to
 * add photos first passes the bytes it would add to canSelectMore, and a refusal calls
 * onSizeLimitReached instead of selecting. Uploaded photos are never selected, and a tap or long
 * press on one calls onAlreadyUploaded. After each change the section's header checkbox is
 * recomputed and onSelectionChanged fires.
 */
package com.cyridor.app.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest

import com.cyridor.app.R
import com.cyridor.app.model.GalleryItem

/**
 * RecyclerView adapter for the gallery grid.
 * Shows date section headers at the top of each group and photos below.
 * Supports multi-select mode.
 */
class GalleryAdapter(
    private val items: List<GalleryItem>,
    private val canSelectMore: ((Long) -> Boolean)? = null, // returns true if file size fits in remaining quota
    private val onSizeLimitReached: (() -> Unit)? = null,
    private val onAlreadyUploaded: (() -> Unit)? = null,
    private val onSelectionChanged: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_PHOTO = 1
        /**
         * Passed unscaled as the selected thumbnail's corner radius, so on screen it looks smaller
         * on denser displays.
         */
        private const val CORNER_RADIUS_PX = 24f
        /**
         * Selected thumbnails shrink to 82% of their cell, which leaves a ring of the selection
         * background visible around them.
         */
        private const val SCALE_FACTOR = 0.82f
        private const val ANIMATION_DURATION = 200L
    }

    /**
     * Read in both holders' bind, so a change only shows after the affected rows are rebound.
     */
    var selectionMode = false

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, so it must cover every GalleryItem subtype, and these two
        // are the only ones.
        return when (items[position]) {
            is GalleryItem.DateHeader -> TYPE_HEADER
            is GalleryItem.Photo -> TYPE_PHOTO
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_date_header, parent, false)
                DateHeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_photo, parent, false)
                // Cell side is worked out once when the holder is created and then reused for
                // every item bound to it; for example, density 2.75 gives gap 5 and totalGaps 40,
                // so a 1080 px wide parent gives (1080 - 40) / 4 = 260 px squares.
                val gap = (2 * parent.context.resources.displayMetrics.density).toInt()
                val totalGaps = gap * 8 // 4 columns, 2 sides per column
                val size = (parent.measuredWidth - totalGaps) / 4
                view.layoutParams = ViewGroup.LayoutParams(size, size)
                PhotoViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType maps each subtype to the holder type created for
        // it.
        when (val item = items[position]) {
            is GalleryItem.DateHeader -> (holder as DateHeaderViewHolder).bind(item)
            is GalleryItem.Photo -> (holder as PhotoViewHolder).bind(item)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Result keeps list order and is rebuilt from the items' flags on every call.
     */
    fun getSelectedPhotos(): List<GalleryItem.Photo> {
        return items.filterIsInstance<GalleryItem.Photo>().filter { it.isSelected }
    }

    /** Enter selection mode if not already in it */
    private fun enterSelectionMode() {
        if (selectionMode) return
        selectionMode = true
        // A full rebind is needed because every header's checkbox and every photo's circle outline
        // depend on selectionMode.
        notifyDataSetChanged()
    }

    /** Check if any photos are selected; if not, exit selection mode */
    private fun checkAndExitSelectionMode() {
        // Only photos are checked; header flags have no effect here.
        val anySelected = items.any { it is GalleryItem.Photo && it.isSelected }
        if (!anySelected && selectionMode) {
            selectionMode = false
            notifyDataSetChanged()
        }
    }

    /** Select/deselect all not-yet-uploaded photos in a section by section index */
    private fun toggleSectionPhotos(sectionIndex: Int, select: Boolean) {
        // Uploaded photos are skipped, so they keep isSelected false; each changed row is rebound,
        // which redraws it without animation.
        items.forEachIndexed { index, item ->
            if (item is GalleryItem.Photo && item.sectionIndex == sectionIndex && !item.isUploaded) {
                item.isSelected = select
                notifyItemChanged(index)
            }
        }
    }

    /** Update the "select all" checkbox state for a section header */
    private fun updateHeaderCheckbox(sectionIndex: Int) {
        // Uploaded photos can't be selected, so they are left out; a section with none left
        // reports false, so its header never shows as all selected.
        val photos = items.filterIsInstance<GalleryItem.Photo>()
            .filter { it.sectionIndex == sectionIndex && !it.isUploaded }
        val allSelected = photos.isNotEmpty() && photos.all { it.isSelected }
        // Headers are matched by sectionIndex rather than by position, so this works wherever the
        // header sits in the list.
        items.forEachIndexed { index, item ->
            if (item is GalleryItem.DateHeader && item.sectionIndex == sectionIndex) {
                item.isAllSelected = allSelected
                notifyItemChanged(index)
            }
        }
    }

    inner class DateHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.dateHeaderText)
        private val countView: TextView = itemView.findViewById(R.id.sectionCount)
        private val checkbox: CheckBox = itemView.findViewById(R.id.checkboxSelectAll)

        fun bind(item: GalleryItem.DateHeader) {
            textView.text = item.date
            // For example, a photoCount of 12 is shown as "(12)".
            countView.text = "(${item.photoCount})"

            // Show the "select all in section" checkbox only when in selection mode
            if (selectionMode) {
                checkbox.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the checkbox's space, so the header layout does
                // not shift when the mode changes.
                checkbox.visibility = View.INVISIBLE
            }

            // Remove old listener before setting state to avoid triggering cascade
            checkbox.setOnCheckedChangeListener(null)
            checkbox.isChecked = item.isAllSelected

            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // "Select all" — check if we can fit all photos in this section
                    val sectionPhotos = items.filterIsInstance<GalleryItem.Photo>()
                        .filter { it.sectionIndex == item.sectionIndex && !it.isSelected && !it.isUploaded }
                    val sectionSize = sectionPhotos.sumOf { it.fileSize }

                    if (canSelectMore != null && !canSelectMore.invoke(sectionSize)) {
                        // Can't fit entire section — revert checkbox and show dialog
                        checkbox.isChecked = false
                        onSizeLimitReached?.invoke()
                        return@setOnCheckedChangeListener
                    }

                    // Does nothing if selection mode is already on.
                    enterSelectionMode()
                }
                item.isAllSelected = isChecked
                // Photos are changed after the header flag, and checkAndExitSelectionMode runs
                // after both, so unchecking the only selected section leaves selection mode.
                toggleSectionPhotos(item.sectionIndex, isChecked)
                checkAndExitSelectionMode()
                onSelectionChanged?.invoke()
            }
        }
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.photoImageView)
        private val container: FrameLayout = itemView.findViewById(R.id.photoContainer)
        private val checkMark: ImageView = itemView.findViewById(R.id.checkMark)
        private val circleOutline: ImageView = itemView.findViewById(R.id.circleOutline)
        private val cloudIcon: ImageView = itemView.findViewById(R.id.cloudIcon)
        private val playIcon: ImageView = itemView.findViewById(R.id.playIcon)

        fun bind(item: GalleryItem.Photo) {
            val uri = item.uri

            // Coil's shared loader targets imageView directly, so loading runs asynchronously and
            // a later bind to the same view issues a new request for it.
            val imageLoader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(uri)
                .target(imageView)
            request.crossfade(true)
            request.placeholder(R.drawable.ic_gallery)

            // Use VideoFrameDecoder for videos to load actual video thumbnails
            if (item.isVideo) {
                // Videos are decoded to a still frame through VideoFrameDecoder instead of the
                // default image decoders.
                request.decoderFactory { result, options, _ ->
                    VideoFrameDecoder(result.source, options)
                }
            }

            imageLoader.enqueue(request.build())

            // Show play icon for videos
            playIcon.visibility = if (item.isVideo) View.VISIBLE else View.GONE

            // Show cloud icon for already-uploaded files
            cloudIcon.visibility = if (item.isUploaded) View.VISIBLE else View.GONE

            // Show/hide unselected circle outline based on selection mode & upload status
            circleOutline.visibility = if (selectionMode && !item.isSelected && !item.isUploaded)
                View.VISIBLE else View.GONE

            // Apply selection state
            applySelectionState(item.isSelected, animated = false)

            // Both listeners are replaced on every bind, so they always act on the item currently
            // shown in this holder.
            itemView.setOnLongClickListener {
                if (item.isUploaded) {
                    // Uploaded files can't be selected
                    onAlreadyUploaded?.invoke()
                    return@setOnLongClickListener true
                }
                // While selection mode is on, a long press changes nothing; taps do the toggling
                // then.
                if (!selectionMode) {
                    // Check size limit before allowing long-press selection
                    if (canSelectMore != null && !canSelectMore.invoke(item.fileSize)) {
                        onSizeLimitReached?.invoke()
                        return@setOnLongClickListener true
                    }
                    enterSelectionMode()
                    item.isSelected = true
                    applySelectionState(item.isSelected, animated = true)
                    updateHeaderCheckbox(item.sectionIndex)
                    onSelectionChanged?.invoke()
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // and toggle the photo straight back.
                true
            }

            itemView.setOnClickListener {
                if (selectionMode) {
                    if (item.isUploaded) {
                        // Uploaded files can't be toggled
                        onAlreadyUploaded?.invoke()
                        return@setOnClickListener
                    }

                    // Check size limit when trying to select (not deselect)
                    if (!item.isSelected && canSelectMore != null) {
                        if (!canSelectMore.invoke(item.fileSize)) {
                            onSizeLimitReached?.invoke()
                            return@setOnClickListener
                        }
                    }

                    // Toggles in place on the shared item, so getSelectedPhotos and later binds
                    // see the new value.
                    item.isSelected = !item.isSelected
                    applySelectionState(item.isSelected, animated = true)
                    updateHeaderCheckbox(item.sectionIndex)
                    // Deselecting the last selected photo turns selection mode off and rebinds
                    // every row to hide the outlines.
                    checkAndExitSelectionMode()
                    onSelectionChanged?.invoke()
                }
            }
        }

        /**
         * Sets the rounded clip, background, check mark, circle outline and scale together, so a
         * selected and an unselected cell always differ in all five.
         */
        private fun applySelectionState(selected: Boolean, animated: Boolean) {
            if (selected) {
                // Selected: apply rounded corners and background to photo
                imageView.clipToOutline = true
                imageView.outlineProvider = RoundedOutlineProvider(CORNER_RADIUS_PX)
                container.setBackgroundColor(container.context.getColor(R.color.selection_background))
                checkMark.visibility = View.VISIBLE
                circleOutline.visibility = View.GONE

                // The animation always starts from full size, so running it on a cell that is
                // already shrunk first snaps it back to 1 and then shrinks it again.
                if (animated) {
                    AnimatorSet().apply {
                        playTogether(
                            ObjectAnimator.ofFloat(imageView, "scaleX", 1f, SCALE_FACTOR),
                            ObjectAnimator.ofFloat(imageView, "scaleY", 1f, SCALE_FACTOR)
                        )
                        duration = ANIMATION_DURATION
                        start()
                    }
                } else {
                    imageView.scaleX = SCALE_FACTOR
                    imageView.scaleY = SCALE_FACTOR
                }
            } else {
                // Deselected: restore flat square
                imageView.clipToOutline = false
                imageView.outlineProvider = null
                container.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                checkMark.visibility = View.GONE
                // Runs after bind has already set the outline, so for unselected cells this
                // visibility is the one that shows.
                circleOutline.visibility = if (selectionMode) View.VISIBLE else View.GONE

                // The reverse animation always starts from SCALE_FACTOR and ends at full size.
                if (animated) {
                    AnimatorSet().apply {
                        playTogether(
                            ObjectAnimator.ofFloat(imageView, "scaleX", SCALE_FACTOR, 1f),
                            ObjectAnimator.ofFloat(imageView, "scaleY", SCALE_FACTOR, 1f)
                        )
                        duration = ANIMATION_DURATION
                        start()
                    }
                } else {
                    imageView.scaleX = 1f
                    imageView.scaleY = 1f
                }
            }
        }
    }
}
