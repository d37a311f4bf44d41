/*
 * Feeds a RecyclerView grid of issues split into an access group and a no-access group, plus an
 * optional footer row placed last. setIssuesSections and setFooter store state and rebind
 * everything, and getItemCount, getItemViewType and issueAt derive the flat row layout from that
 * state alone. When both groups are set, a separator row comes before each group: with 3 and 2
 * issues the rows are separator 0, issues 1–3, separator 4, issues 5–6, footer 7. With one group
 * set, its positions map straight to that group's list.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.maggio.library.R
import fi.selbenix.richiekit.IntSize
import fi.selbenix.richiekit.Log

internal class SpringboardAdapter(
    private val context: Context,
    private val hideInfoArea: Boolean = false,
    private val onClickListener: (DatabaseIssue) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	private val inflater = LayoutInflater.from(context)

	/**
	 * Either group may be null, and separators appear only when both are non-null.
	 */
	private var issuesWithAccess: DatabaseIssueGroup? = null
	private var issuesWithNoAccess: DatabaseIssueGroup? = null
	private var footerView: View? = null

	fun setIssuesSections(
	  issuesWithAccess: DatabaseIssueGroup?,
	  issuesWithNoAccess: DatabaseIssueGroup?
	) {
		this.issuesWithAccess = issuesWithAccess
		this.issuesWithNoAccess = issuesWithNoAccess
		notifyDataSetChanged()
	}

	fun setFooter(view: View?) {
		this.footerView = view
		notifyDataSetChanged()
	}

	/**
	 * A footer holder wraps the single footerView instance itself, so setFooter must run before a
	 * footer row is created.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return if (viewType == VIEWTYPE_FOOTER) {
			ViewHolder(footerView
			  ?: throw IllegalStateException("footer view is null"))
		} else if (viewType == VIEWTYPE_GROUP_SEPARATOR) {
			val view = inflater.inflate(R.layout.m_springboard_group_separator, parent, false)
			ViewHolder(view)
		} else {
			val view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
			IssueViewHolder(view, hideInfoArea)
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		when (getItemViewType(position)) {
			VIEWTYPE_GROUP_SEPARATOR -> {
				val textView = holder.itemView.findViewById<TextView>(R.id.m_group_separator_text)!!
				textView.text = textForHeaderAt(position)
			}
			VIEWTYPE_FOOTER -> {
			}
			else -> {
				if (holder !is IssueViewHolder) {
					return
				}

				// Returns without binding when the group lists are null.
				val issue = issueAt(position) ?: return
				holder.getImageView().apply {
					// An unknown cover size falls back to 0x0, and no image is requested when the
					// URL is null.
					val maximumSize = maximumSizeForCoverThumbnail(
					  this.context,
					  issue.coverImageSize ?: IntSize(0, 0)
					)
					issue.coverImageUrl?.let { url ->
						val scaledUrl =
						  getScaledCoverUrl(
							url,
							maximumSize,
							ScaledImageMode.STRETCH
						  )
						loadImageWithPlaceholders(
						  resources,
						  scaledUrl,
						  maximumSize,
						  this
						)
					}
				}

				holder.setTitle(issue.name)

				holder.issueUri = issue.uri

				// Reassigned on every bind so a recycled holder reports the issue now at its
				// position.
				holder.itemView.setOnClickListener {
					onClickListener(issue)
				}
			}
		}
	}

	override fun getItemCount(): Int {
		var count = 0

		if (footerView != null) {
			count++
		}

		// The 2 extra rows are the separators, so 3 and 2 issues plus a footer give 3+2+2+1 = 8.
		if (this.issuesWithAccess != null && issuesWithNoAccess != null) {
			count += (this.issuesWithAccess?.issues?.size ?: 0) +
			  (this.issuesWithNoAccess?.issues?.size ?: 0) + 2
		} else if (this.issuesWithAccess != null) {
			count += this.issuesWithAccess?.issues?.size ?: 0
		} else if (this.issuesWithNoAccess != null) {
			count += this.issuesWithNoAccess?.issues?.size ?: 0
		}

		return count
	}

	override fun getItemViewType(position: Int): Int {
		// The footer is checked first, so the last row is never treated as a separator or an
		// issue.
		if (footerView != null && position == itemCount - 1) {
			return VIEWTYPE_FOOTER
		} else if (this.issuesWithAccess != null && issuesWithNoAccess != null) {
			// Separators sit at 0 and at access size + 1, just after the access issues.
			if (position == 0 || position == (this.issuesWithAccess?.issues?.size ?: 0) + 1) {
				return VIEWTYPE_GROUP_SEPARATOR
			}
		}

		return VIEWTYPE_NORMAL
	}

	private fun textForHeaderAt(position: Int) : String {
		return if (this.issuesWithAccess != null && this.issuesWithNoAccess != null) {
			// Position 0 is the first separator, and any other separator position is the second.
			if (position == 0) {
				this.issuesWithAccess?.title ?: ""
			} else {
				this.issuesWithNoAccess?.title ?: ""
			}
		} else {
			Log.error("Headers are only display when there are issues with and without access")
			""
		}
	}

	private fun issueAt(position: Int): DatabaseIssue? {
		return if (this.issuesWithAccess == null) {
			this.issuesWithNoAccess?.issues?.get(position)
		} else if (this.issuesWithNoAccess == null) {
			this.issuesWithAccess?.issues?.get(position)
		} else {
			// Only issue rows reach this. With 3 access issues, positions 1–3 give indices 0–2,
			// and position 5 gives 5-3-1-1 = 0 in the no-access group.
			if (position <= (this.issuesWithAccess?.issues?.size ?: 0) + 1) {
				//Position - 1 because of the separator
				this.issuesWithAccess?.issues?.get(position - 1)
			} else {
				//-2 because of separators
				this.issuesWithNoAccess?.issues?.get(position - (this.issuesWithAccess?.issues?.size ?: 0) - 1 - 1)
			}
		}
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

	companion object {
		/**
		 * getItemViewType returns these values, and onCreateViewHolder and onBindViewHolder match
		 * on them.
		 */
		private const val VIEWTYPE_NORMAL = 1
		private const val VIEWTYPE_FOOTER = 2
		private const val VIEWTYPE_GROUP_SEPARATOR = 0
	}
}
