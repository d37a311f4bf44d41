/*
 * Manages a table-of-contents list shown in a drawer. It fills the list from supplied entries and
 * scrolls to the entry covering the current page when the drawer opens. Taps on entries that carry
 * a page number go to a Listener, and the drawer then closes. Swiping is locked while the drawer
 * is closed and unlocked while it is open; the drawer callbacks switch this once this object is
 * registered as the layout's drawer listener.
 */
package fi.selbenix.maggio.library.news;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

class TocViewManager implements DrawerLayout.DrawerListener {
    private final ListView mTocView;
    private final TocViewAdapter mTocViewAdapter;
    private final DrawerLayout mDrawerLayout;

    /* Constructors */

    TocViewManager(ListView tocView, DrawerLayout drawerLayout, final Listener listener) {
        final LayoutInflater inflater = LayoutInflater.from(tocView.getContext());
        mTocViewAdapter = new TocViewAdapter(inflater);
        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        mTocView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TocViewEntry entry = (TocViewEntry) mTocViewAdapter.getItem(position);
                if (entry.getPageNumber() != null) {
                    listener.onTocItemClicked(entry.getPageNumber());
                }
                // The drawer closes after every tap, including taps on entries without a page
                // number, which report nothing to the listener.
                closeDrawer();
            }
        });
        mDrawerLayout = drawerLayout;

        // This must come after mDrawerLayout is assigned, since setAllowSwipe uses it. The drawer
        // starts locked closed, so a swipe cannot open it.
        setAllowSwipe(false);
    }

    boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    boolean canDrawerOpen() {
        // True only once entries have been set; an empty table of contents has nothing to show.
        return mTocViewAdapter.getCount() > 0;
    }

    void openDrawer(int page) {
        // Go through the TOC in reverse to make sure the currently visible entry lands at the top
        // of the list view.
        page++;
        // The page is raised by one before comparing, and the reverse scan picks the last entry
        // starting at or before it. Example: with entries on pages 1, 3 and 7, page 4 becomes 5, 7
        // is skipped and index 1 (page 3) is selected. Entries with no page number are passed
        // over, and if none match, the selection is left unchanged.
        for (int i = mTocViewAdapter.getCount() - 1; i >= 0; i--) {
            final TocViewEntry entry = (TocViewEntry) mTocViewAdapter.getItem(i);
            if (entry.getPageNumber() != null && page >= entry.getPageNumber()) {
                mTocView.setSelection(i);
                break;
            }
        }

        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    void setTocList(List<TocViewEntry> tocEntries) {
        mTocViewAdapter.setTocEntries(tocEntries);
    }

    @Override
    public void onDrawerSlide(View v, float scale) {}

    @Override
    public void onDrawerOpened(View v) {
        // Unlocked while open so the user can swipe the drawer shut.
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerClosed(View v) {
        // Locked closed again so swipes cannot reopen it.
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    void setAllowSwipe(boolean allowSwipe) {
        if (allowSwipe) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    interface Listener {
        void onTocItemClicked(int pageNumber);
    }
}
