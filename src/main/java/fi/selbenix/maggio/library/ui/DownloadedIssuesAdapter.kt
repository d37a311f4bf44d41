/*
 * Feeds a RecyclerView with one fixed header view followed by one cover cell per downloaded issue.
 * setIssues swaps in the list, while getItemCount and getItemViewType reserve position 0 for the
 * header. onBindViewHolder then subtracts one from the position to reach the issue. Each bound
 * cell loads a scaled cover through the ImageLoading helpers, shows selection state from an
 * optional delegate, and reports clicks with the issue index.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.maggio.library.R
import fi.selbenix.richiekit.IntSize

internal class DownloadedIssuesAdapter @JvmOverloads constructor(
        private val context: Context,
        private val headerView: View,
        private val onClickListener: (itemView: View, issue: DatabaseIssue, position: Int) -> Unit,
        private val selectionDelegate: SelectionDelegate? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var issues: List<DatabaseIssue>? = null

    /**
     * Replaces the whole list and redraws every row; a null or empty list hides the header as
     * well.
     */
    fun setIssues(issues: List<DatabaseIssue>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 is the header, everything else is an issue
        if (viewType == 0) {
            return ViewHolder(headerView)
        } else {
            val view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
            return IssueViewHolder(view, hideInfoArea = true)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 is the header, so position 3 binds issues[2] and the header itself is never
        // bound.
        val adapterPosition = position - 1
        if (adapterPosition >= 0) {
            val viewHolder = viewHolder as IssueViewHolder
            val issues = this.issues ?: return
            val issue = issues[adapterPosition]
            val coverImage = viewHolder.getImageView()
            val maximumSize = maximumSizeForCoverThumbnail(coverImage.context, issue.coverImageSize ?: IntSize(0, 0))
            issue.coverImageUrl?.let {
                val url = getScaledCoverUrl(it, maximumSize, ScaledImageMode.STRETCH)
                loadImageWithPlaceholders(coverImage.resources, url, maximumSize, coverImage)
            }
            viewHolder.setTitle(issue.name)
            viewHolder.issueUri = issue.uri

            // Without a delegate every cell shows as unselected; the delegate is given the issue
            // index, not the adapter position.
            val selected = selectionDelegate?.isSelected(adapterPosition) ?: false
            viewHolder.setSelected(selected)

            // The listener is set again on every bind so that a recycled view reports the issue it
            // now shows.
            viewHolder.itemView.setOnClickListener {
                onClickListener(viewHolder.itemView, issue, adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int {
        val issues = this.issues
        if (issues == null || issues.isEmpty()) {
            return 0
        }
        return issues.size + 1
    }

    /**
     * Only two types exist, matching the header and issue branches of onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        } else {
            return 1
        }
    }

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    internal interface SelectionDelegate {
        fun isSelected(index: Int): Boolean
    }
}
