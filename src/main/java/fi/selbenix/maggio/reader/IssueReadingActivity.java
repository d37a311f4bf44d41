/*
 * Shows one issue in the reader. The intent extra MaggioReaderIssuePresentationIdentifier selects
 * the issue, analytics listener and settings stored in the Maggio singleton. onCreate locks the
 * screen orientation to what the issue supports, builds a left-side contents drawer and adds a
 * PagesFragment to the content container. The thumbnail grid replaces that fragment on the back
 * stack, and navigation and rotation are reported to the analytics listener. Image caches are
 * cleared on pause, memory trimming, configuration change and destroy.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

public class IssueReadingActivity
extends AppCompatActivity
implements PagesFragment.GridButtonListener, ThumbnailGridFragment.Listener {
    public static boolean DEBUG_COLOR_VIEWS = false;

    /**
     * Optional intent extra whose text is shown as a toast when setup fails, just before the
     * activity finishes.
     */
    static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Used to look up an already added PagesFragment, so checkForCreatingFragment adds it only
     * once.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    private DrawerLayout mDrawerLayout;
    private ListView mTocListView;
    private TocViewManager mTocViewManager;
    private IssueViewModel mIssue;
    private PagesFragment mPagesFragment;
    private ThumbnailGridFragment mThumbnailGridFragment;
    /**
     * Null until the first updateOrientation call, which lets that call skip the rotation event.
     * After that it holds the last orientation recorded.
     */
    private Issue.Orientation mOrientation;
    private AnalyticsListener mAnalyticsListener;
    /**
     * Kept for deletePresentationInfo in onDestroy. It stays null if onCreate finished before
     * reading the extra.
     */
    private String mIssuePresentationIdentifier;
    private RuleEngine mRuleEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() is called before super.onCreate because the framework still requires
        // super.onCreate to run. isFinishing() then stops the rest of the setup.
        if (savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            // Restoring from a saved instance is not supported
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        final Maggio.IssuePresentationInfo presentationInfo =
                Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        mIssue = presentationInfo.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();
        // The product tag is stored on the shared presentation info. It is null when the launching
        // intent has no ProductTag extra.
        presentationInfo.setProductTag(getIntent().getStringExtra("ProductTag"));

        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }

        final int requestedOrientation;

        // Chooses the orientation lock from the issue's supported orientations. Both orientations,
        // or portrait with spread layout, leave rotation free; portrait only without spreads locks
        // to either portrait direction; landscape only locks to either landscape direction; none
        // is an error. For example, an issue with portrait and spreads but no landscape still gets
        // SCREEN_ORIENTATION_UNSPECIFIED.
        if (mIssue.supportsPortrait() && mIssue.supportsLandscape()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (mIssue.supportsPortrait() && mIssue.usesSpreadLayout()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (mIssue.supportsPortrait()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (mIssue.supportsLandscape()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }
        mIssue.getIssue();
        setRequestedOrientation(requestedOrientation);

        // updateOrientation runs here while mOrientation is still null, so it records the starting
        // orientation without reporting a rotation.
        configureView(mIssue);
        updateOrientation();
    }

    /**
     * Inflates the layout and throws IllegalStateException if either view is missing. The contents
     * list gets a fixed left gravity, which is why the lint warning is suppressed. Its width is
     * the full screen when the fullWidthTocView resource is true and 320 dp otherwise. The method
     * then adds the pages fragment.
     */
    @SuppressLint("RtlHardcoded")
    private void configureView(final IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        mTocListView = (ListView) findViewById(R.id.maggioReaderIssueTocListView);
        if (mDrawerLayout == null || mTocListView == null) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        int tocWidth = getResources().getBoolean(R.bool.fullWidthTocView)
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : (int)Helpers.convertDpToPixels(this, 320.0f);

        DrawerLayout.LayoutParams layoutParams =
                new DrawerLayout.LayoutParams(tocWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        mTocListView.setLayoutParams(layoutParams);

        // A contents tap jumps to that page as a tap gesture, then pops the back stack, which
        // removes the thumbnail grid if it is showing. With an empty back stack the pop does
        // nothing.
        mTocViewManager = new TocViewManager(this.mTocListView, this.mDrawerLayout, new TocViewManager.Listener() {
            @Override
            public void onTocItemClicked(int position) {
                PageViewModel page = issue.getPage(position);
                mPagesFragment.setCurrentPage(page, AnalyticsListener.GESTURE_TAP);
                getSupportFragmentManager().popBackStackImmediate();
            }
        });
        mTocViewManager.setTocList(issue.getArticlesForToc());
        checkForCreatingFragment();
    }

    /**
     * The toast appears only if the launcher supplied ERROR_MESSAGE_KEY; the activity finishes
     * either way.
     */
    private void displayCustomErrorToastAndFinish() {
        final String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onCreate may have finished early and left these fields null.
        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }
        // Repeated here, but once a fragment exists under its tag this does nothing.
        checkForCreatingFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    /**
     * Each step is guarded because onCreate may have stopped before setting the fields.
     * Presentation info is deleted only while Maggio is configured, and the currently-reading
     * issue set in onStart is cleared.
     */
    @Override
    public void onDestroy() {
        mPagesFragment = null;
        mThumbnailGridFragment = null;
        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }
        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(null);
        }
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }
        if (mRuleEngine != null) {
            mRuleEngine.setCurrentlyReadingIssue(null);
        }
        super.onDestroy();
    }

    /**
     * This runs when the activity handles configuration changes itself. Rotating from an
     * unsupported to a supported orientation is what creates the pages fragment here, and
     * updateOrientation then reports the rotation if the issue orientation changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // Create the pages fragment if it is missing and the new orientation is supported
        checkForCreatingFragment();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        updateOrientation();
    }

    /**
     * Adds the pages fragment only when orientationForIssue is not INVALID and no fragment is
     * registered under the tag. executePendingTransactions performs the add immediately, so the
     * fragment is attached before the grid listener is set on it. If a fragment already exists,
     * mPagesFragment is left as it was.
     */
    private void checkForCreatingFragment() {
        if (!isInSupportedOrientation()) {
            // Unsupported orientation, do not create PagesFragment
            return;
        }
        final FragmentManager manager = getSupportFragmentManager();
        if ((PagesFragment) manager.findFragmentByTag(TAG_PAGES_FRAGMENT) == null) {
            final PagesFragment producedFragment =
                    PagesFragment.newInstance(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
            manager.beginTransaction()
                    .add(R.id.maggioReaderIssueContentLayout, producedFragment, TAG_PAGES_FRAGMENT)
                    .commit();
            manager.executePendingTransactions();
            mPagesFragment = producedFragment;
            mPagesFragment.setGridButtonListener(this);
        }
    }

    /**
     * Swaps the pages fragment for the thumbnail grid on the back stack, so back navigation or
     * popBackStackImmediate restores the pages. A grid already in the container is an illegal
     * state, and one grid instance is reused with fresh arguments on each call.
     */
    @Override
    public void onShowGridToc(View sender) {
        Log.info("Tapped '" + sender + "'.");
        final FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.maggioReaderIssueContentLayout) instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }
        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        // Falls back to the first page when the pages fragment reports none. If there is still no
        // page, currentPageIndex is left out of the arguments.
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }
        Bundle b = new Bundle();
        b.putString("MaggioReaderIssuePresentationIdentifier",
                getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        b.putInt("MaggioSpreadSelectionColor",
                getIntent().getIntExtra("MaggioSpreadSelectionColor",
                        ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));
        if (currentPage != null) {
            b.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }
        mThumbnailGridFragment.setArguments(b);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());
        manager.beginTransaction()
                .replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails")
                .addToBackStack("Thumbnails")
                .commit();
        manager.executePendingTransactions();
        // The listener is fetched from Maggio on each call rather than taken from
        // mAnalyticsListener, so nothing is reported once the presentation info has been deleted.
        if (this.getAnalyticsListener() != null) {
            this.getAnalyticsListener().onNavigatedToThumbnailGrid(
                    null,
                    "tap",
                    getAnalyticsOrientation()
            );
        }
    }

    /**
     * Opens the drawer with the current page index, or 0 when no page is known, and closes it if
     * it is already open. Nothing happens when the contents manager is missing or says the drawer
     * cannot open.
     */
    @Override
    public void onToggleToc(View sender) {
        if (mTocViewManager != null && mTocViewManager.canDrawerOpen()) {
            if (!mTocViewManager.isDrawerOpen()) {
                PageViewModel currentPage = mPagesFragment.getCurrentPage();
                if (currentPage == null && mIssue != null) {
                    currentPage = mIssue.getPage(0);
                }
                int currentIndex = currentPage != null ? currentPage.getIndexInIssue() : 0;
                mTocViewManager.openDrawer(currentIndex);
            } else {
                mTocViewManager.closeDrawer();
            }
        }
    }

    /**
     * Null and INVALID both map to ORIENTATION_UNKNOWN.
     */
    private String getAnalyticsOrientation() {
        if (mOrientation == Issue.Orientation.PORTRAIT) {
            return AnalyticsListener.ORIENTATION_PORTRAIT;
        } else if (mOrientation == Issue.Orientation.LANDSCAPE) {
            return AnalyticsListener.ORIENTATION_LANDSCAPE;
        } else {
            return AnalyticsListener.ORIENTATION_UNKNOWN;
        }
    }

    private AnalyticsListener getAnalyticsListener() {
        final Maggio.IssuePresentationInfo presentationInfo =
                Maggio.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        if (presentationInfo != null) {
            return presentationInfo.getAnalyticsListener();
        }
        return null;
    }

    /**
     * Reports onRotated only for a change after the first call. For example, null→PORTRAIT just
     * records the value, PORTRAIT→LANDSCAPE sends onRotated(null, "landscape"), and an unchanged
     * value sends nothing.
     */
    private void updateOrientation() {
        final Issue.Orientation newOrientation = orientationForIssue();
        if (mOrientation != newOrientation) {
            final boolean firstTime = (mOrientation == null);
            mOrientation = newOrientation;
            if (!firstTime && this.getAnalyticsListener() != null) {
                this.getAnalyticsListener().onRotated(null, getAnalyticsOrientation());
            }
        }
    }

    private Issue.Orientation orientationForIssue() {
        if (mIssue != null) {
            return PagesPagerAdapter.orientationForIssue(getWindowManager().getDefaultDisplay(), getResources().getConfiguration(), mIssue);
        } else {
            return null;
        }
    }

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page) {
        mPagesFragment.setCurrentPage(page, AnalyticsListener.GESTURE_TAP);
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Only INVALID counts as unsupported, so a null from orientationForIssue passes this check.
     */
    private boolean isInSupportedOrientation() {
        return orientationForIssue() != Issue.Orientation.INVALID;
    }
}
