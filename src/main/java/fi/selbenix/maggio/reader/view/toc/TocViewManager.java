package fi.selbenix.maggio.reader.view.toc;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.selbenix.maggio.reader.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the table of contents, a ListView of articles, to a DrawerLayout. Swiping is
 * allowed only while the drawer is open, so it can be swiped shut but never swiped open. A tap on
 * an article hands its first page index to the listener.
 */
public class TocViewManager implements DrawerLayout.DrawerListener {
    private final ListView mTocView;
    private final TocAdapter mTocAdapter;
    private final DrawerLayout mDrawerLayout;

    public TocViewManager(ListView tocView, DrawerLayout drawerLayout, final Listener listener) {
        mTocAdapter = new TocAdapter(LayoutInflater.from(tocView.getContext()));
        mTocView = tocView;
        mTocView.setAdapter(mTocAdapter);
        mTocView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onTocItemClicked(mTocAdapter.getItem(position).getIndexOfFirstPage());
                closeDrawer();
            }
        });
        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(this);

        setAllowSwipe(false);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    public boolean canDrawerOpen() {
        return mTocAdapter.getCount() > 0;
    }

    /**
     * Opens the drawer with the article that holds the given page index at the top.
     */
    public void openDrawer(int page) {
        for (int i = mTocAdapter.getCount() - 1; i >= 0; i--) {
            if (page >= mTocAdapter.getItem(i).getIndexOfFirstPage()) {
                mTocView.setSelection(i);
                break;
            }
        }

        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    public void setTocList(List<Article> articles) {
        mTocAdapter.mArticles = articles;
        mTocAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDrawerSlide(View v, float scale) {}

    @Override
    public void onDrawerOpened(View v) {
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerClosed(View v) {
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    private void setAllowSwipe(boolean allowSwipe) {
        mDrawerLayout.setDrawerLockMode(allowSwipe ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public interface Listener {
        void onTocItemClicked(int pageIndex);
    }

    /**
     * One row an article: its title, and its first page as numbered for display.
     */
    private static class TocAdapter extends BaseAdapter {
        private final LayoutInflater mLayoutInflater;
        private List<Article> mArticles = new ArrayList<>();

        TocAdapter(LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Article getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Article article = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(article.getTitle());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(Integer.toString(article.getIndexOfFirstPageForDisplay()));
            return convertView;
        }
    }
}
