/*
 * Shows one spread of an issue as a full-size SpreadView inside the pages pager. The spread index,
 * presentation identifier and one-page-portrait flag travel in the argument bundle. onAttach
 * resolves the issue and spread from them, and onCreateView builds the view. The spread is drawn
 * only once a valid orientation is known, either at view creation or when setOrientation is called
 * after it. recycle drops the view and model references.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;
import fi.selbenix.richiekit.Log;

public class SpreadFragment extends Fragment {
    private static final String ARG_SPREAD_INDEX = "spread_index";
    private static final String ARG_IN_ONE_PAGE_PORTRAIT_MODE = "in_one_page_portrait_mode";

    private SpreadViewModel mSpread;
    private SpreadView mSpreadView;
    private ZoomView.ZoomViewListener mZoomViewListener;
    private boolean mInOnePagePortraitMode;
    private IssueViewModel mIssue;
    private String mIssuePresentationIdentifier;
    /**
     * INVALID means no orientation has been set yet; getOrientation rejects it.
     */
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;

    public static SpreadFragment newInstance(int spreadIndex, String issuePresentationIdentifier) {
        SpreadFragment fragment = new SpreadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SPREAD_INDEX, spreadIndex);
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifier);
        // Defaults to false; setForceOnePageLayout overwrites it in the same bundle.
        args.putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, false);
        fragment.setArguments(args);
        return fragment;
    }

    public void setZoomViewListener(ZoomView.ZoomViewListener listener) {
        mZoomViewListener = listener;
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    public void setForceOnePageLayout(boolean inOnePageModePortrait) {
        // Also written to the arguments, so onAttach reads the latest value if the fragment is
        // attached again.
        getArguments().putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, inOnePageModePortrait);

        mInOnePagePortraitMode = inOnePageModePortrait;

        if (mSpreadView != null) {
            mSpreadView.setForceOnePageLayout(mInOnePagePortraitMode);
        }
    }

    /**
     * After this, setOrientation no longer redraws anything, because the view and the spread are
     * both null until onAttach runs again.
     */
    public void recycle() {
        if (mSpreadView != null) {
            mSpreadView.recycle();
            mSpreadView = null;
        }

        mIssue = null;
        mSpread = null;
    }

    private Issue.Orientation getOrientation() {
        if (mOrientation == Issue.Orientation.INVALID) {
            throw new IllegalStateException("Orientation must be valid");
        }

        return mOrientation;
    }

    /**
     * May be called before the view exists; the stored value is then used by onCreateView.
     */
    public void setOrientation(Issue.Orientation orientation) {
        mOrientation = orientation;
        if (mSpreadView != null && mSpread != null) {
            // Applies this fragment's spread with the new orientation, as an interactive view.
            mSpreadView.set(mSpread, mOrientation, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // For a finishing activity mSpread stays null, so onCreateView builds an empty view.
        if (activity.isFinishing()) return;

        int spreadIndex = getArguments().getInt(ARG_SPREAD_INDEX);
        mIssuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        mInOnePagePortraitMode = getArguments().getBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE);

        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (info == null) {
            Log.error("No presentation info.");
            activity.finish();
            return;
        }

        mIssue = info.getIssue();
        mSpread = mIssue.getSpread(spreadIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mSpreadView = new SpreadView(getActivity(), 2, mIssuePresentationIdentifier);
        mSpreadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSpreadView.setForceOnePageLayout(mInOnePagePortraitMode);
        // Checking for null and INVALID first keeps getOrientation from throwing when no
        // orientation has been set yet.
        if (mSpread != null && mOrientation != null && mOrientation != Issue.Orientation.INVALID) {
            mSpreadView.set(mSpread, getOrientation(), true);
        }
        // The listener is read only here, so calling setZoomViewListener later does not reach a
        // view that already exists.
        mSpreadView.setZoomViewListener(mZoomViewListener);

        return mSpreadView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String key = "WORKAROUND_FOR_BUG_19917_KEY";
        String value = "WORKAROUND_FOR_BUG_19917_VALUE";
        // A fixed entry goes into the state before the superclass saves, so the saved bundle is
        // never empty.
        outState.putString(key, value);

        super.onSaveInstanceState(outState);
    }
}
