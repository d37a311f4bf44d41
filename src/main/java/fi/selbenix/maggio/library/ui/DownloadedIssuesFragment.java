/*
 * Shows the downloaded issues in a grid with a full-width section header and lets the user pick
 * issues and delete their downloads. DownloadedIssuesLoader feeds lists into onIssuesLoaded, which
 * updates the adapter and the empty text. Progress broadcasts are received only between onResume
 * and onPause. In deletion mode, taps toggle adapter positions in mSelectedPositions, the adapter
 * reads them back through isSelected, and DeleteItemsToolbar calls back here to select all, delete
 * or leave the mode. A global layout listener resizes the card's bottom margin depending on
 * whether the whole grid fits.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ads.AdManagerHolder;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Displays list of downloaded issues.
 */
public class DownloadedIssuesFragment
        extends Fragment
        implements IssueLoader.IssueLoaderListener,
        DeleteItemsToolbar.Listener,
        DownloadedIssuesAdapter.SelectionDelegate,
        ScrollableFragment,
        IssueViewHolderProvider {

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private final AdManagerHolder mAdManagerHolder = AdManagerHolder.INSTANCE;
    private DownloadedIssuesLoader mDownloadedIssuesLoader;

    private RecyclerView mGridView;

    private TextView mEmptyText;

    private IssueCallbacks mCallbacks;
    private LocalBroadcastManager mBroadcastManager;
    // Receives progress change broadcasts
    private final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
    private DownloadedIssuesAdapter mIssuesAdapter;
    private DynamicColumnsGridLayoutManager mLayoutManager;
    private List<DatabaseIssue> mIssues;
    private View mCardView;
    private DeleteItemsToolbar mDeleteItemsToolbar;
    /**
     * True between onItemDeletionModeActivated and onDone; it decides whether a tap selects an
     * issue or opens it.
     */
    private boolean mInDeleteMode;
    /**
     * Adapter positions of the issues picked for deletion, read by isSelected and by
     * deleteSelectedItems.
     */
    private final HashSet<Integer> mSelectedPositions = new HashSet<Integer>();

    public static DownloadedIssuesFragment newInstance() {
        DownloadedIssuesFragment fragment = new DownloadedIssuesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadedIssuesFragment() {
        mIssues = new ArrayList<>();
    }

    /**
     * Resolved once, when the fragment is constructed; if the holder is not configured by then, it
     * stays null and deletion throws.
     */
    private final AdManager mAdManager =
            mAdManagerHolder.isConfigured() ? mAdManagerHolder.adManager() : null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // This fragment is passed to the constructor and set again through setListener;
        // onIssuesLoaded receives the results.
        mDownloadedIssuesLoader =
                new DownloadedIssuesLoader(getActivity(), this.getLoaderManager(), this, 1);
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.m_fragment_downloaded_issues, container, false);

        View sectionHeaderView = inflater.inflate(
                R.layout.m_recycler_grid_group_separator, container, false);
        TextView separatorText = (TextView) sectionHeaderView.findViewById(R.id.m_group_separator_text);
        separatorText.setText(mLocaleContext.getString(R.string.ui_tab_title_downloads));
        mIssuesAdapter = new DownloadedIssuesAdapter(getActivity(), sectionHeaderView,
                new Function3<View, DatabaseIssue, Integer, Unit>() {
                    @Override
                    public Unit invoke(View view, DatabaseIssue issue, Integer position) {
                        onIssueClicked(view, issue, position);
                        return null;
                    }
                }, this);

        mGridView = (RecyclerView) view.findViewById(R.id.m_grid);
        // Index -1 appends the decoration after any existing ones.
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()), -1);
        mGridView.setAdapter(mIssuesAdapter);
        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the section header and takes the whole row; for example, with 3
                // spans the header uses 3 and each issue cell uses 1.
                if (position == 0) {
                    return mLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        mGridView.setLayoutManager(mLayoutManager);

        mEmptyText = (TextView) view.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        listenToLayoutGridViewChanges();

        mCardView = view.findViewById(R.id.m_card_view_wrapper);

        mDeleteItemsToolbar = new DeleteItemsToolbar(view.findViewById(R.id.m_delete_items_toolbar),
                view.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                view.findViewById(R.id.m_toolbar_delete_items_edit_active),
                mLocaleContext.getString(R.string.ui_delete_issues),
                this);

        // Loads as soon as the views exist, so onIssuesLoaded finds the adapter and the empty text
        // already set up.
        mDownloadedIssuesLoader.refresh();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must implement IssueCallbacks; otherwise attaching fails at once with
        // IllegalStateException, before super.onAttach runs.
        if (activity instanceof IssueCallbacks) {
            mCallbacks = (IssueCallbacks) activity;
        } else {
            throw new IllegalStateException(
                    activity + " does not implement " + IssueCallbacks.class);
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so progress updates reach the fragment only while
        // it is resumed.
        mBroadcastManager.registerReceiver(mProgressChangeReceiver,
                ProgressChangeHandler.getProgressFilter());

        mDownloadedIssuesLoader.resume();
        mDownloadedIssuesLoader.refresh();
    }

    @Override
    public void onPause() {
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();
        super.onPause();
    }

    @Override
    public void resetScroll() {
        UIUtils.scrollRecyclerViewToTop(mGridView);
    }

    @Override
    public IssueViewHolder getIssueViewHolder(Uri issueUri) {
        int count = mGridView.getChildCount();
        IssueViewHolder result = null;

        // Search covers every attached child; a child that is not an issue cell is passed over.
        // Only attached children are searched, so an issue not on screen gives null.
        for (int i = 0; i < count; ++i) {
            View childView = mGridView.getChildAt(i);
            RecyclerView.ViewHolder vh = mGridView.getChildViewHolder(childView);
            IssueViewHolder childVh =
                    vh instanceof IssueViewHolder ? (IssueViewHolder) vh : null;

            if (childVh != null && issueUri.equals(childVh.getIssueUri())) {
                result = childVh;
                break;
            }
        }

        return result;
    }

    private void listenToLayoutGridViewChanges() {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateCardViewForScrolling();
                        restartLayoutListenerWithDelay(this);
                    }
                }
        );
    }

    /**
     * Removes the current listener and attaches a new one after a tiny delay.
     */
    private void restartLayoutListenerWithDelay(ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        // removeOnGlobalLayoutListener exists from Jelly Bean on; older platforms only have the
        // deprecated removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        // A new Handler on the calling thread's looper posts the re-add. The listener stays
        // removed until that runnable runs, and then a fresh one is attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listenToLayoutGridViewChanges();
            }
        }, 0);
    }

    /**
     * With no items the grid counts as fitting. Otherwise it fits only when the first child and
     * the child looked up as last both exist and lie fully inside the grid's drawing bounds. When
     * it does not fit, the card gets the toolbar's height as bottom margin; when it does, the
     * bottom margin equals its top margin.
     */
    private void updateCardViewForScrolling() {
        // Default to true for empty grid
        boolean allChildrenVisible = true;
        int itemCount = mIssuesAdapter.getItemCount();
        if (itemCount != 0) {
            View firstChild = mGridView.getChildAt(0);
            View lastChild = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);

            if (firstChild != null && lastChild != null) {
                allChildrenVisible =
                        itemViewIsFullyVisibleInGridView(firstChild) &&
                        itemViewIsFullyVisibleInGridView(lastChild);
            } else {
                allChildrenVisible = false;
            }
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCardView.getLayoutParams();

        int bottomMargin = !allChildrenVisible ? (mDeleteItemsToolbar != null ? mDeleteItemsToolbar.getHeight() : 0) : params.topMargin;
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        mCardView.setLayoutParams(params);
    }

    private boolean itemViewIsFullyVisibleInGridView(View view) {
        Rect bounds = new Rect();
        mGridView.getDrawingRect(bounds);
        float top = view.getY();
        float bottom = top + view.getHeight();
        // The comparisons are strict, so a child touching the top or bottom edge counts as not
        // fully visible.
        return bounds.top < top && bounds.bottom > bottom;
    }

    @Override
    public void onItemDeletionModeActivated() {
        mInDeleteMode = true;
        // Each new deletion mode starts with no selection.
        mSelectedPositions.clear();
    }

    @Override
    public void onDeleteButton() {
        deleteSelectedItems();
    }

    @Override
    public void onSelectButton() {
        // With nothing selected, this adds positions 0 up to itemCount - 2; for example, 0, 1 and
        // 2 when itemCount is 4. With any selection, it clears them all.
        if (mSelectedPositions.isEmpty()) {
            int lastIndex = mIssuesAdapter.getItemCount() - 1;
            for (int i = 0; i < lastIndex; i++) {
                mSelectedPositions.add(i);
            }
        } else {
            mSelectedPositions.clear();
        }
        updateViews();
    }

    @Override
    public void onDone() {
        mInDeleteMode = false;
        mSelectedPositions.clear();
        updateViews();
    }

    @Override
    public boolean viewContainsItems() {
        return mIssuesAdapter.getItemCount() != 0;
    }

    private void onIssueClicked(View view, DatabaseIssue issue, int position) {
        // In deletion mode a tap toggles that position; otherwise the host opens the issue through
        // IssueCallbacks.
        if (mInDeleteMode) {
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }
            updateViews();
        } else {
            mCallbacks.onIssueSelected(issue, view);
        }
    }

    private void updateViews() {
        // The toolbar and adapter are created in onCreateView, so calls that arrive earlier, such
        // as from setUserVisibleHint, do nothing.
        if (mDeleteItemsToolbar == null) {
            return;
        }
        mDeleteItemsToolbar.update(!mSelectedPositions.isEmpty());
        // A full rebind makes every cell query isSelected again after the selection changed.
        mIssuesAdapter.notifyDataSetChanged();
    }

    private void deleteSelectedItems() {
        ContentResolver contentResolver = getActivity().getContentResolver();

        // Checked before the loop, so a missing ad manager throws before any issue is touched.
        if (mAdManager == null) {
            throw new IllegalStateException("Ad manager is null");
        }

        // For each selected position, the loop asks IssueDownloader to delete the issue, cleans
        // its download directory through Librarian, clears its stored process state, and notifies
        // observers of that product tag's issue URI. The final true requests a sync to the
        // network.
        for (int position : mSelectedPositions) {
            DatabaseIssue issue = mIssues.get(position);
            IssueDownloader.INSTANCE.deleteIssue(issue.uri);
            Librarian.cleanIssueDownloadDir(getActivity(), issue.getGuid(), mAdManager);
            LibraryContract.RemoteIssues.clearProcessState(contentResolver, issue.uri);
            contentResolver.notifyChange(LibraryContract.RemoteIssues.buildByProductTagUri(issue.getProductTag()), null, true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page closes deletion mode, which clears the selection through onDone.
        if (!isVisibleToUser && mDeleteItemsToolbar != null) {
            mDeleteItemsToolbar.close();
        }

        updateViews();
    }

    // IssueLoaderListener implementation
    @Override
    public void onIssuesLoaded(IssueLoader loader, List<DatabaseIssue> issues) {
        // The maximum column width is computed from the new issues before they reach the adapter,
        // so the grid lays them out with the matching width.
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), issues));
        mIssuesAdapter.setIssues(issues);
        // Kept for deleteSelectedItems, which maps selected positions to issues through this list.
        mIssues = issues;

        if (!issues.isEmpty()) {
            mEmptyText.setVisibility(View.GONE);
        } else {
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }
}
