/*
 * Feeds a RecyclerView with one header row followed by one cover-and-title row per bookmark.
 * Adapter position 0 is always the header, and position n maps to bookmark n - 1. That same offset
 * is used when binding, when asking the selection delegate and when reporting clicks. setBookmarks
 * replaces the whole list and redraws every row.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.richiekit.IntSize

private const val ITEM_VIEW_TYPE_HEADER = 0
private const val ITEM_VIEW_TYPE_ISSUE = 1

/**
 * Size handed to maximumSizeForCoverThumbnail, whose result sizes both the scaled cover URL and
 * the placeholder.
 */
private val minimumPlaceholderImageSize = IntSize(200, 144)

/**
 * An adapter class providing the bookmark information for us. This is needed so that we can display
 * those to people using the RecyclerView.
 */
internal class BookmarksAdapter(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (bookmark: Bookmark, position: Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Lets the owner mark rows as selected, and the positions it receives are bookmark indexes
    // rather than adapter positions.
    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    private val inflater = LayoutInflater.from(context)

    private var bookmarks: List<Bookmark>? = null

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0    -> ITEM_VIEW_TYPE_HEADER
            else -> ITEM_VIEW_TYPE_ISSUE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            return ViewHolder(headerView)
        } else {
            val holder = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
            return IssueViewHolder(holder, hideInfoArea = true)
        }
    }

    fun setBookmarks(bookmarks: List<Bookmark>?) {
        this.bookmarks = bookmarks
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, index: Int) {
        if (index > 0) {
            val item = viewHolder as IssueViewHolder
            // With a null list, binding stops here and the row keeps whatever it showed before.
            val bookmark = bookmarks?.get(index - 1) ?: return

            val coverImageView = item.getImageView()
            val maximumSize = maximumSizeForCoverThumbnail(coverImageView.context, minimumPlaceholderImageSize)
            val url = getScaledCoverUrl(bookmark.thumbnailUrl.toString(), maximumSize, ScaledImageMode.CROP)
            val resources = coverImageView.resources
            loadImageWithPlaceholders(resources, url, maximumSize, coverImageView)
            item.setTitle(bookmark.description)
            // Without a delegate, no row is shown as selected.
            item.setSelected(selectionDelegate?.isSelected(index - 1) == true)

            // Position is reported relative to the bookmark list, without the header row
            viewHolder.itemView.setOnClickListener {
                onClickListener(bookmark, index - 1)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null or empty list gives zero items, which hides the header too. Otherwise the count
        // is the list size plus one for the header, so three bookmarks give four rows.
        return bookmarks?.takeIf { it.isNotEmpty() }?.let { it.size + 1 } ?: 0
    }

    // Plain holder that only wraps the header view.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
