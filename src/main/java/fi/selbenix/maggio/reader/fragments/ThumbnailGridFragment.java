/*
 * Shows every spread of an issue except slot-ad spreads as tappable thumbnails in a GridView, and
 * reports the pages on screen to the shared RuleEngine. onCreate resolves the issue, filters the
 * spreads and picks a starting spread by walking back from the page index in the arguments.
 * onCreateView builds the grid with an adapter that makes one SpreadView per cell, highlights the
 * starting spread and scrolls to it. When scrolling stops, or on the first layout,
 * visibleSpreadsChanged gathers the page indexes of the visible spreads, sends them to the rule
 * engine and writes the first visible page back into the arguments. Taps on a page and on the TOC
 * button go to the Listener.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridFragment extends Fragment {
    /**
     * Argument key for the starting page; visibleSpreadsChanged overwrites it with the first
     * visible page so a recreated fragment starts near the last scroll position.
     */
    public static final String KEY_PAGE_INDEX = "currentPageIndex";

    /**
     * mCurrentSpread follows the first visible spread, while mInitialSpread stays the starting
     * spread that gets the selection highlight.
     */
    private SpreadViewModel mCurrentSpread;
    private SpreadViewModel mInitialSpread;
    private int mGetViewCount;
    /**
     * Stays 0 when the arguments carry no selection color.
     */
    private int mSelectionColor;
    private Listener mListener;
    private Issue.Orientation mOrientation;
    private Size mItemSize;
    private GridView mGridView;
    private IssueViewModel mIssue;
    private List<SpreadViewModel> mViewableSpreads;
    private RuleEngine mRuleEngine;

    private BookmarksGateway mBookmarksGateway;

    public interface Listener {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page);

        void onToggleToc(View buttonView);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isActivityFinishing()) {
            return;
        }

        String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

        if (getArguments().containsKey("MaggioSpreadSelectionColor")) {
            mSelectionColor = getArguments().getInt("MaggioSpreadSelectionColor");
        }

        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier);
        if (info == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }

        mIssue = info.getIssue();
        mViewableSpreads = new ArrayList<>();
        // Slot-ad spreads are left out of the grid, so grid positions differ from spread indexes
        // in the issue.
        for (SpreadViewModel spread : mIssue.getSpreads()) {
            if (!spread.isSlotAdSpread()) {
                mViewableSpreads.add(spread);
            }
        }

        int currentPageIndex = getArguments().getInt(KEY_PAGE_INDEX);
        // Walks back from the requested page to the first page whose spread has no ad ID on its
        // first or last page. For example, starting at 12, if page 12's spread has an ad and page
        // 11's spread has none, it stops on page 11's spread. If no page qualifies, it ends on
        // page 0's spread.
        for (int index = currentPageIndex; index >= 0; index--) {
            mCurrentSpread = mIssue.getPage(index).getSpread();
            mInitialSpread = mCurrentSpread;

            PageViewModel first = mCurrentSpread.getFirstPage();
            PageViewModel last = mCurrentSpread.getLastPage();

            if (first.getAdID() == null
                    && last.getAdID() == null) {
                break;
            }
        }

        mRuleEngine = Maggio.getInstance().getRuleEngine();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRuleEngine != null) {
            mRuleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateOrientation();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isActivityFinishing()) {
            return null;
        }

        // Orientation and mItemSize must be ready before the adapter's getView runs.
        updateOrientation();

        View view = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);

        TextView title = (TextView) view.findViewById(R.id.thumbnail_grid_toolbar_title);
        title.setText(mIssue.getTitle());

        ImageButton tocButton = (ImageButton) view.findViewById(R.id.thumbnail_grid_toc_button);
        tocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onToggleToc(v);
                }
            }
        });

        // With no articles for the table of contents, the TOC button is hidden.
        if (mIssue.getArticlesForToc().isEmpty()) {
            tocButton.setVisibility(View.GONE);
        }

        mGridView = (GridView) view.findViewById(R.id.thumbnail_grid_view);
        // The column count is the portrait value in every orientation; only the cell size depends
        // on orientation.
        mGridView.setNumColumns(Issue.GRID_PORTRAIT_COLUMNS);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(Issue.GRID_CELL_SPACING);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            mGridView.setBackgroundColor(0x88ff0088);
        } else {
            mGridView.setBackgroundColor(0xff000000);
        }

        mGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mViewableSpreads.size();
            }

            @Override
            public Object getItem(int position) {
                return mViewableSpreads.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parentView) {
                SpreadViewModel spread = mViewableSpreads.get(position);
                // A new SpreadView is built on every call, and convertView is not reused.
                SpreadView spreadView = new SpreadView(getActivity(),
                        1,
                        mSelectionColor, mBookmarksGateway, null);

                spreadView.setLayoutParams(new GridView.LayoutParams((int) mItemSize.width, (int) mItemSize.height));
                Issue.Orientation orientation = getOrientation();
                // Spreads that ask for it are always drawn as landscape thumbnails, whatever the
                // device orientation.
                if (spread.getShouldUseLandscapeLayoutForThumbnails()) {
                    orientation = Issue.Orientation.LANDSCAPE;
                }
                spreadView.setForceOnePageLayout(false);
                // Passes false where the reader's full-size spreads pass true.
                spreadView.set(spread, orientation, false);

                for (PageView pageView : spreadView.getPageViews()) {
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.info("Tapped on pageView " + v);

                            // Only PageView clicks reach the listener, which gets the page model
                            // held by the tapped view.
                            if (v instanceof PageView) {
                                if (mListener != null) {
                                    PageView pageView = (PageView) v;
                                    mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, pageView.getPage());
                                }
                            }
                        }
                    });
                }

                // The highlight follows the starting spread, matched by its index in the issue,
                // not the current scroll position.
                spreadView.setSelected(spread.getIndexInIssue() == mInitialSpread.getIndexInIssue());

                return spreadView;
            }
        });

        mGridView.setOnScrollListener(new GridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Visible pages are reported only when scrolling comes to rest, not on every
                // scroll step.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    visibleSpreadsChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reports the first visible set once after the first layout, then removes itself
                // so later layouts don't report again.
                visibleSpreadsChanged();
                mGridView.removeOnLayoutChangeListener(this);
            }
        });

        // Scroll Near Current Page In List
        if (mCurrentSpread != null) {
            // indexOf gives -1 when the spread is not in the filtered list, and then no scroll
            // happens.
            int scrollPos = mViewableSpreads.indexOf(mCurrentSpread);
            if (scrollPos != -1) {
                // In touch mode the grid jumps straight to the spread; otherwise it scrolls there
                // with a spacing offset and zero duration.
                if (mGridView.isInTouchMode()) {
                    mGridView.setSelection(scrollPos);
                } else {
                    mGridView.smoothScrollToPositionFromTop(scrollPos, Issue.GRID_CELL_SPACING, 0);
                }
            }
        }

        return view;
    }

    private boolean isActivityFinishing() {
        // Returns false when the fragment is not attached to an activity.
        return getActivity() != null && getActivity().isFinishing();
    }

    private void visibleSpreadsChanged() {
        int first = mGridView.getFirstVisiblePosition();
        int last = mGridView.getLastVisiblePosition();

        // Positions outside the list, such as -1 before the grid has items or a layout, end the
        // update without reporting.
        if (first < 0 || first >= mViewableSpreads.size()) {
            return;
        }

        if (last >= mViewableSpreads.size() || last < 0) {
            return;
        }

        if (last - first < 0) {
            return;
        }

        List<Integer> indexes = new ArrayList<>();
        // Collects every page of each visible spread; for example, positions 3 to 5 with two pages
        // each give six page indexes.
        for (int spreadIndex = first; spreadIndex <= last; spreadIndex++) {
            SpreadViewModel spread = mViewableSpreads.get(spreadIndex);
            for (PageViewModel page : spread.getPages()) {
                indexes.add(page.getIndexInIssue());
            }
        }

        int[] indexesArray = new int[indexes.size()];
        for (int i = 0; i < indexesArray.length; i++) {
            indexesArray[i] = indexes.get(i);
        }
        mRuleEngine.setVisiblePages(indexesArray);

        // The first visible spread becomes current, and its first page index goes into the
        // arguments under KEY_PAGE_INDEX.
        mCurrentSpread = mViewableSpreads.get(first);
        PageViewModel firstPageViewModel = mCurrentSpread.getFirstPage();
        getArguments().putInt(KEY_PAGE_INDEX, firstPageViewModel.getIndexInIssue());
    }

    public void updateOrientation() {
        // Uses the same orientation rule as the pages pager, then derives the thumbnail cell size
        // from it.
        mOrientation = PagesPagerAdapter.orientationForIssue(getActivity().getWindowManager().getDefaultDisplay(),
                getActivity().getResources().getConfiguration(),
                mIssue
        );
        mItemSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
    }

    private Issue.Orientation getOrientation() {
        return mOrientation;
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        // Only SpreadViews built after this call get the gateway; it is null until set.
        mBookmarksGateway = bookmarksGateway;
    }
}
