/*
 * Shows one issue as pages in a SpreadPager. It resolves the issue from a presentation identifier
 * in its arguments and restores the last page read from default shared preferences. It then drives
 * a PagesPagerAdapter bound to that pager. Until the adapter exists, the wanted page is held in
 * mPendingCurrentPage and handed over once the adapter is built. Lifecycle callbacks forward
 * start, stop, destroy and orientation changes to the adapter, and onPause stores the current page
 * index per issue GUID. The root view is inflated once and reused each time the view is recreated.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.richiekit.Log;

public class PagesFragment extends Fragment {

    public static final int NAVIGATION_BAR_THICKNESS = 60;

    /**
     * Called when the thumbnail grid button in this fragment's layout is clicked, with the clicked
     * view.
     */
    public interface GridButtonListener {
        void onShowGridToc(View buttonView);
    }

    /**
     * Page to show once the adapter exists: filled from preferences in onCreate, by setCurrentPage
     * before the adapter is built, and in onDestroyView; cleared when handed to the adapter.
     */
    private PageViewModel mPendingCurrentPage;
    private PagesPagerAdapter mPagesPagerAdapter;
    private SpreadPager mSpreadPager;
    private GridButtonListener mGridButtonListener;
    private View mRootView;
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    private SharedPreferences mPrefs;

    public static PagesFragment newInstance(String issuePresentationIdentifier) {
        PagesFragment fragment = new PagesFragment();
        Bundle args = new Bundle();
        // Stored under the same key that onCreate and onCreateView read back, so it survives
        // framework re-creation of the fragment.
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifier);
        fragment.setArguments(args);
        return fragment;
    }

    public void setGridButtonListener(GridButtonListener listener) {
        mGridButtonListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing, every field stays null; later callbacks check the
        // adapter and prefs for null before use.
        if (getActivity().isFinishing()) {
            return;
        }

        String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier);
        if (info == null) {
            Log.error("No presentation info.");
            // Without presentation info the issue can't be resolved, so the whole activity is
            // closed instead of showing an empty reader.
            getActivity().finish();
            return;
        }

        mIssue = info.getIssue();

        mRuleEngine = Maggio.getInstance().getRuleEngine();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The saved index is capped at the last page: a stored 40 in a 30-page issue gives 29, and
        // with nothing stored it starts at page 0.
        int lastPageIndex = Math.min(mIssue.pageCount() - 1, mPrefs.getInt("lastPageIndex." + mIssue.getGuid(), 0));
        mPendingCurrentPage = mIssue.getPage(lastPageIndex);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.info("onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation);
        updateOrientation();
        updateLayout();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity().isFinishing()) {
            return null;
        }

        // The view is inflated with no parent only on the first call; later calls return the same
        // instance after onDestroyView detached it.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_pages, null);
            if (mSpreadPager == null) {
                mSpreadPager = (SpreadPager) mRootView.findViewById(R.id.maggioReaderSpreadsPager);
                mSpreadPager.setPageMargin(50);
                mSpreadPager.setOffscreenPageLimit(1);
            }
            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                mSpreadPager.setBackgroundColor(0xff0000ff);
            }
            if (mPagesPagerAdapter == null) {
                // The adapter is created once and keeps the pager it was given, so it outlives
                // view recreation.
                mPagesPagerAdapter = new PagesPagerAdapter(getFragmentManager(), mRuleEngine, getArguments().getString("MaggioReaderIssuePresentationIdentifier"), mIssue, mSpreadPager);
            }
            // The adapter gets the orientation before the pending page is applied, and the page is
            // applied with no transition type.
            updateOrientation();
            if (mPendingCurrentPage != null) {
                mPagesPagerAdapter.setCurrentPage(mPendingCurrentPage, null);
                mPendingCurrentPage = null;
            }

            View buttonView = mRootView.findViewById(R.id.show_thumbnail_grid_button);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGridButtonListener != null) {
                        mGridButtonListener.onShowGridToc(v);
                    }
                }
            });
        } else {
            updateOrientation();
            updateLayout();
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        if (mPagesPagerAdapter != null) {
            // Saves the adapter's current page before the adapter is told its view left the
            // window.
            mPendingCurrentPage = mPagesPagerAdapter.getCurrentPage();

            mPagesPagerAdapter.viewRemovedFromWindow();
        }

        if (mRootView != null) {
            ViewGroup parentView = (ViewGroup) mRootView.getParent();
            // Detaching lets the same root view be returned from the next onCreateView, since a
            // view that still has a parent can't be added to another.
            parentView.removeView(mRootView);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Orientation is re-evaluated on every start, before the adapter is told to appear.
        updateOrientation();
        updateLayout();
        super.onStart();

        if (mRuleEngine != null) {
            // The rule engine is shared; ThumbnailGridFragment sets TOC_GRID in its own onStart,
            // so the fragment started last decides the mode.
            mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        }

        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onAppear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onStop();
            // When the activity is finishing, the adapter is destroyed already at stop, and
            // onDestroy calls onDestroy on it a second time.
            if (getActivity().isFinishing()) {
                mPagesPagerAdapter.onDestroy();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPagesPagerAdapter != null && mPrefs != null) {
            int currentPageIndex = mPagesPagerAdapter.getCurrentPage().getIndexInIssue();
            // Uses the same per-GUID key that onCreate reads; apply() writes in the background.
            mPrefs.edit().putInt("lastPageIndex." + mIssue.getGuid(), currentPageIndex).apply();
        }
    }

    /**
     * Before the adapter exists this returns the queued page, which may be null if onCreate
     * returned early.
     */
    public PageViewModel getCurrentPage() {
        if (mPagesPagerAdapter != null) {
            return mPagesPagerAdapter.getCurrentPage();
        } else {
            return mPendingCurrentPage;
        }
    }

    private void updateLayout() {
    }

    private Issue.Orientation orientationForIssue() {
        if (mIssue == null) {
            // mIssue is null only when onCreate returned early for a finishing activity or missing
            // presentation info.
            throw new IllegalStateException("Must have issue");
        }
        return PagesPagerAdapter.orientationForIssue(getActivity().getWindowManager().getDefaultDisplay(),
                getActivity().getResources().getConfiguration(),
                mIssue
        );
    }

    private void updateOrientation() {
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onOrientationChange(orientationForIssue());
        }
    }

    /**
     * Before the view is built the page is only queued, and onCreateView later applies it without
     * a transition.
     */
    public void setCurrentPage(PageViewModel page, String transitionType) {
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.setCurrentPage(page, transitionType);
        } else {
            mPendingCurrentPage = page;
        }
    }
}
