/*
 * Holds the views of one issue cell and switches them between three looks. When idle, the title
 * shows and the progress views are hidden. When waiting, an indeterminate bar replaces the title.
 * When downloading, an overlay over the cover and a percent label show progress. start and waiting
 * both show the spinner, done returns to idle, and updateDownloadingProgress drives the overlay.
 * Binding a different non-null issueUri also returns the cell to idle, so a recycled holder does
 * not keep another issue's progress.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import fi.selbenix.maggio.library.R

import java.util.Locale

class IssueViewHolder @JvmOverloads constructor(
        issueView: View,
        hideInfoArea: Boolean = false
) : RecyclerView.ViewHolder(issueView) {

    /**
     * Only a change to a new non-null uri resets the views. Setting null, or the same uri again,
     * keeps the current progress display.
     */
    var issueUri: Uri? = null
        set(value) {
            if (value != null && value != field) {
                reset()
            }

            field = value
        }

    private val titleView: TextView = issueView.findViewById<View>(R.id.m_name) as TextView
    private val imageView: ImageView = issueView.findViewById<View>(R.id.m_image) as ImageView
    private val loadingProgressView: FrameLayout = issueView.findViewById<View>(R.id.m_issue_loading_progress) as FrameLayout
    private val progressBar: ProgressBar = issueView.findViewById<View>(R.id.m_progress) as ProgressBar
    private val progressTitle: TextView = issueView.findViewById<View>(R.id.m_progress_text) as TextView
    /**
     * These two views are nullable, so layouts without them still work; setSelected and the init
     * block then do nothing.
     */
    private val selectedOverlay: View? = issueView.findViewById(R.id.m_selected_issue_overlay)
    private val infoArea: View? = issueView.findViewById(R.id.m_info_area)

    init {
        if (hideInfoArea) {
            infoArea?.visibility = View.GONE
        }
    }

    fun getImageView(): ImageView {
        return this.imageView
    }

    fun start() {
        showIndeterminateProgressBar()
    }

    fun setSelected(selected: Boolean) {
        if (selectedOverlay == null) {
            return
        }
        selectedOverlay.visibility = if (selected) View.VISIBLE else View.GONE
    }

    fun updateDownloadingProgress(progress: Int, text: String?) {
        updateDownloadProgress(progress, text)
    }

    fun waiting() {
        showIndeterminateProgressBar()
    }

    fun done() {
        reset()
    }

    private fun reset() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.VISIBLE
        progressTitle.visibility = View.GONE
        progressBar.visibility = View.INVISIBLE
        setSelected(false)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    private fun showIndeterminateProgressBar() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressTitle.visibility = View.GONE
    }

    private fun updateDownloadProgress(progress: Int, text: String?) {
        loadingProgressView.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        progressTitle.visibility = View.VISIBLE

        updateProgressView(progress, text)
    }

    private fun updateProgressView(progress: Int, text: String?) {
        // A negative progress returns after the caller has already made the overlay and label
        // visible, leaving their size and text as they were.
        if (progress < 0) {
            return
        }

        // The loading overlay covers the part of the cover that is not yet downloaded
        val params = loadingProgressView.layoutParams
        // The overlay covers the part of the cover that is not yet done. With a 200 px wide image
        // and progress 25, it is 200 - 50 = 150 px wide. The division by 100f keeps the fraction
        // from truncating to zero.
        val newWith = imageView.width - (imageView.width * (progress / 100f)).toInt()
        // When the width is unchanged, the layout pass is skipped, and the label text is left as
        // it is too.
        if (newWith == params.width) {
            return
        }
        params.width = newWith
        params.height = imageView.height
        loadingProgressView.layoutParams = params
        // Locale.US keeps the digits and the percent sign in a fixed form whatever the device
        // locale.
        progressTitle.text = String.format(Locale.US, "%d%% %s", progress, text)
    }
}
