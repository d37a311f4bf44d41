/*
 * Feeds a list view with table-of-contents rows. setTocEntries supplies the entry list and
 * refreshes the view, and getView inflates or reuses a row, writes the title and optional page
 * number, and styles the title by its indentation level. Each row keeps its view lookups in a
 * holder stored in the row's tag.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;

import java.util.List;

class TocViewAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private List<TocViewEntry> mTocEntries;
    private final int mIndentationWidth;

    TocViewAdapter(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
        // Computed once from the inflater's context; each indentation level adds this many pixels
        // of left margin.
        mIndentationWidth = (int) Helpers.convertDpToPixels(mLayoutInflater.getContext(), 20);
    }

    @Override
    public int getCount() {
        if (mTocEntries != null) {
            return mTocEntries.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mTocEntries != null) {
            return mTocEntries.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays stable only while the list is unchanged.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocEntryViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.m_toc_entry, parent, false);
            holder = new TocEntryViewHolder();
            holder.titleLabel = (TextView) convertView.findViewById(R.id.m_toc_entry_title_label);
            holder.pageNumberLabel = (TextView) convertView.findViewById(
                    R.id.m_toc_entry_page_number_label);
            convertView.setTag(holder);
        } else {
            holder = (TocEntryViewHolder) convertView.getTag();
        }

        // getView is only reached for positions below getCount, which stays 0 until a list is set,
        // so the list is expected to be non-null here.
        Assertions.assertTrue(mTocEntries != null);
        TocViewEntry tocEntry = mTocEntries.get(position);
        holder.titleLabel.setText(tocEntry.getTitle());

        LinearLayout.LayoutParams titleLabelLayoutParams =
                (LinearLayout.LayoutParams) holder.titleLabel.getLayoutParams();

        // Both branches set the typeface and the margin because a reused row may still carry
        // another level's style; level 2 gets twice the 20 dp margin.
        if (tocEntry.getIndentationLevel() == 0) {
            holder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            titleLabelLayoutParams.leftMargin = 0;
        } else {
            holder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            titleLabelLayoutParams.leftMargin = tocEntry.getIndentationLevel() * mIndentationWidth;
        }

        if (tocEntry.getPageNumber() != null) {
            holder.pageNumberLabel.setText(Integer.toString(tocEntry.getPageNumber()));
        } else {
            // Clearing the text stops a recycled row from showing an earlier entry's page number.
            holder.pageNumberLabel.setText(null);
        }

        return convertView;
    }

    void setTocEntries(List<TocViewEntry> tocEntries) {
        // Keeps the caller's list itself, not a copy, so later changes to that list need another
        // notifyDataSetChanged.
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }

    static class TocEntryViewHolder {
        TextView titleLabel;
        TextView pageNumberLabel;

        private TocEntryViewHolder() {}
    }
}
