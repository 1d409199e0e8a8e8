/*
 * Shows backup records in a RecyclerView. ListAdapter diffs each submitted list with DIFF, and
 * onCreateViewHolder inflates a row. onBindViewHolder hands the record at that position to
 * ViewHolder.bind, which fills the row's text views and wires the button to the onDownload
 * callback given to the constructor. A rebind replaces both the texts and the click listener, so a
 * recycled row keeps nothing from the record it showed before.
 */
package com.cyridor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.app.R
import com.cyridor.app.data.db.BackupEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Rows of item_backup_entry, one per backup record; the row's button hands its entry to
 * onDownload.
 */
class BackupEntryAdapter(
    private val onDownload: (BackupEntry) -> Unit
) : ListAdapter<BackupEntry, BackupEntryAdapter.ViewHolder>(DIFF) {

    companion object {
        /**
         * Records count as the same item when their ids match, so a changed record with an
         * unchanged id is rebound in place rather than removed and inserted again; content is
         * compared with BackupEntry's equals.
         */
        private val DIFF = object : DiffUtil.ItemCallback<BackupEntry>() {
            override fun areItemsTheSame(oldItem: BackupEntry, newItem: BackupEntry) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: BackupEntry, newItem: BackupEntry) = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_backup_entry, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
        private val tvFileSize: TextView = itemView.findViewById(R.id.tvFileSize)
        private val tvFileType: TextView = itemView.findViewById(R.id.tvFileType)
        private val tvFileCount: TextView = itemView.findViewById(R.id.tvFileCount)
        private val tvUploadDate: TextView = itemView.findViewById(R.id.tvUploadDate)
        private val btnDownloadItem: View = itemView.findViewById(R.id.btnDownloadItem)

        fun bind(entry: BackupEntry) {
            tvFileName.text = entry.tpFileName
            // One decimal place, in the default locale: a size of 1536.0 shows "1536.0 MB", always
            // in MB.
            tvFileSize.text = "%.1f MB".format(entry.sizeMb)
            tvFileType.text = entry.fileType
            // files holds a JSON array of names, and its length is the count, so ["a.jpg","b.jpg"]
            // shows "2 files"; text that does not parse as an array shows 0 instead of failing the
            // bind.
            val count = try { JSONArray(entry.files).length() } catch (_: Exception) { 0 }
            tvFileCount.text = "$count files"
            // uploadedAt is read as epoch milliseconds, and a formatter in the device locale is
            // created on each bind.
            tvUploadDate.text = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(entry.uploadedAt))
            // The listener captures this bind's entry, so a recycled row downloads the record it
            // shows now.
            btnDownloadItem.setOnClickListener { onDownload(entry) }
        }
    }
}
