/*
 * Supplies one row per title from the TabTitleProvider, inflating m_tab_entry for each row. Row
 * taps are reported to the supplied callback as that row's position.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import fi.selbenix.maggio.library.R

internal class TabListAdapter(private val tabTitleProvider: TabTitleProvider, private val layoutInflater: LayoutInflater, private val onClickListener: (position: Int)->Unit )
:   RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ids are simply positions, so an id belongs to a slot in the list rather than to a particular
     * title.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.m_tab_entry, parent, false)
        return TabEntryViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Asked of the provider on each call, so the row count follows the provider's current
        // count.
        return tabTitleProvider.getCount()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TabEntryViewHolder) {
            holder.titleLabel.text = tabTitleProvider.getTitle(position)
        }

        // The position captured here is the one at bind time; for example, tapping the third row
        // calls onClickListener(2).
        holder.itemView.setOnClickListener {
            onClickListener(position)
        }
    }

    private class TabEntryViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleLabel: TextView
        init {
            // The cast throws if the row layout lacks this id or it is not a TextView.
            titleLabel = view.findViewById<View>(R.id.m_tab_entry_title_label) as TextView
        }
    }
}
