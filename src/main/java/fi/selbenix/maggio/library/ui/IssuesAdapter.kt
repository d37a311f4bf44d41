/*
 * Feeds a list of issues to a RecyclerView using up to three row types. If a latest-issue
 * container is given, position 0 reuses that single container view and binds issues[0] into it.
 * Other issues get inflated grid cells. An optional footer takes the last position. setIssues and
 * setFooter both trigger a full rebind. getItemViewType checks the footer before the latest-issue
 * slot, so with no issues and a footer, position 0 is the footer.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import fi.selbenix.richiekit.IntSize

public class IssuesAdapter @JvmOverloads constructor (
        private val context: Context,
        private val latestIssueViewContainer: LatestIssueViewContainer?,
        private val hideInfoArea: Boolean = false,
        private val onClickListener: (View, DatabaseIssue) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var issues: List<DatabaseIssue?>? = null
    private var footerView: View? = null

    public fun setIssues(issues: List<DatabaseIssue?>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    public fun setFooter(footerView: View?) {
        this.footerView = footerView
        notifyDataSetChanged()
    }

    public fun isLatestIssueView(position: Int): Boolean {
        return latestIssueViewContainer != null && position == 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_FOOTER) {
            // A footer type is only produced while footerView is set, so reaching this with null
            // means the footer was cleared without a rebind.
            val footerView = this.footerView ?: throw IllegalStateException("footer view is null")
            return ViewHolder(footerView)
        }

        val view: View
        if (viewType == TYPE_LATEST_ISSUE) {
            // The one container instance is detached from any earlier parent before a new holder
            // wraps it, because a view can have only one parent.
            view = latestIssueViewContainer as View
            (view.parent as ViewGroup?)?.removeView(view)
        } else {
            view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
        }
        return IssueViewHolder(view, hideInfoArea)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            return
        }

        if (viewHolder !is IssueViewHolder) {
            return
        }

        val issuesCopy = issues
        if (issuesCopy == null) {
            return
        }

        // A null entry or a null list leaves the holder as it was last bound.
        val issue = issuesCopy[position] ?: return
        if (isLatestIssueView(position)) {
            val issueContainer = viewHolder.itemView as LatestIssueViewContainer
            val latestIssueView = issueContainer.latestIssueView
            latestIssueView.setIssue(issue)
            viewHolder.issueUri = issue.uri

            return
        }

        val imageView = viewHolder.getImageView()
        // A missing cover size falls back to 0×0 before the thumbnail size is computed.
        val scaledCoverSize = maximumSizeForCoverThumbnail(imageView.context, issue.coverImageSize ?: IntSize(0, 0))
        val coverUrlThumbnail = issue.coverImageUrl
        if(coverUrlThumbnail != null) {
            val thumbnailNonNull = getScaledCoverUrl(coverUrlThumbnail, scaledCoverSize, ScaledImageMode.STRETCH)
            loadImageWithPlaceholders(imageView.resources, thumbnailNonNull, scaledCoverSize, imageView)
        }
        val name = issue.name
        viewHolder.setTitle(name)
        viewHolder.issueUri = issue.uri
        // The listener is replaced on every bind, so the lambda captures the issue now shown
        // rather than the holder's earlier one.
        viewHolder.itemView.setOnClickListener { onClickListener(viewHolder.itemView, issue) }
    }

    override fun getItemCount(): Int {
        // For example, 5 issues and a footer give 6 rows, and position 5 is the footer.
        return (if (footerView != null) 1 else 0) + (issues?.size ?: 0)
    }

    override fun getItemViewType(position: Int): Int {
        if (footerView != null && position == getItemCount() - 1) {
            return TYPE_FOOTER
        }

        if (isLatestIssueView(position)) {
            return TYPE_LATEST_ISSUE
        }

        return TYPE_CELL
    }

    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * Type values only need to be distinct; they are compared, never used as indexes.
         */
        private const val TYPE_CELL = 1
        private const val TYPE_LATEST_ISSUE = 0
        private const val TYPE_FOOTER = 2
    }
}
