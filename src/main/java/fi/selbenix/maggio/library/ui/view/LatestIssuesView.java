/*
 * Lays out issue covers in a grid, with a title strip under each cover, and reports clicks on
 * them. setIssues inflates one child for each non-null issue. Each child is tagged with its index
 * in the given list, and an IssueViewHolder is stored for it under the issue's uri. onMeasure
 * picks the column and row counts and one size per cover, and onLayout places the children row by
 * row from those sizes. onLayout also starts cover loading for any image that has no bitmap yet,
 * passing the matching alternate size along. A click turns the tag back into an issue for the
 * Listener.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.reader.util.DisplayResolution;
import fi.selbenix.richiekit.IntSize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {

    /**
     * The four LayoutPriority values choose which column-count rule
     * calculateNumColumnsForEffectiveWidth applies.
     */
    public static final int FILL_WIDTH = 0;

    public static final int REDUCED_HEIGHT = 1;

    public static final int FILL_WIDTH_EXTRA_HEIGHT = 2;

    public static final int LESS_REDUCED_HEIGHT = 3;

    public interface Listener {

            void onIssueClicked(DatabaseIssue issue, View sharedElement);
    }

    @IntDef({FILL_WIDTH, REDUCED_HEIGHT, FILL_WIDTH_EXTRA_HEIGHT, LESS_REDUCED_HEIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutPriority {

    }

    /**
     * These dp widths are the step limits of both column-count tables: below 450, below 800, below
     * 1100, and 1100 or more.
     */
    private static final int WIDTH_DP_LOW = 450;

    private static final int WIDTH_DP_MEDIUM = 800;

    private static final int WIDTH_DP_HIGH = 1100;

    /**
     * Converted to pixels with the display density, this is the height kept below each cover for
     * its title, both in onLayout and in calculateTotalHeight.
     */
    private static final int SPACE_FOR_TITLE_DP = 23;

    /**
     * In LESS_REDUCED_HEIGHT mode, a portrait screen whose height/width is above this value counts
     * as narrow and gets 3 columns.
     */
    private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;

    private LayoutInflater mInflater;

    /**
     * Holds one child for each non-null issue, in list order, so index k here matches index k of
     * the filtered issue list. It is null when there are no issues.
     */
    private List<View> mIssueViews;

    /**
     * May contain nulls. Each child's tag is an index into this list, not into mIssueViews.
     */
    private List<DatabaseIssue> mIssues;

    /**
     * One size per non-null issue, written in onMeasure and read in onLayout. Covers in the same
     * row come out at roughly the same height.
     */
    private List<IntSize> mCoverSizes;

    /**
     * Sizes computed with the axes swapped, used as the second size in each cover load. When the
     * height is bounded, it is the same list as mCoverSizes.
     */
    private List<IntSize> mAlternateCoverSizes;

    /**
     * Passed to the column rules as the screen size when the layout is portrait; mLandscapeSize is
     * passed when it is landscape.
     */
    private final IntSize mPortraitSize;

    private final IntSize mLandscapeSize;

    /**
     * Cleared on each setIssues call. If two issues share a uri, the holder for the later one
     * replaces the earlier one.
     */
    private final Map<Uri, IssueViewHolder> mIssueViewHolders = new HashMap<>();

    private int mRowCount;

    private int mColumnCount;

    private int mGravity = Gravity.CENTER_HORIZONTAL;

    private @LayoutPriority int mLayoutPriority = FILL_WIDTH;

    private Listener mListener;

    private int mIssuesTitleColor;

    public LatestIssuesView(Context context) {
        this(context, null);
    }

    public LatestIssuesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIssuesTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title);
        mInflater = LayoutInflater.from(getContext());
        // Both orientation sizes are read once here. Only the FILL_WIDTH_EXTRA_HEIGHT and
        // LESS_REDUCED_HEIGHT rules look at them.
        DisplayResolution screenSize = ImageLoading.displayResolution(context);
        mPortraitSize =
            new IntSize(screenSize.portraitScreenWidth, screenSize.portraitScreenHeight);
        mLandscapeSize =
            new IntSize(screenSize.landscapeScreenWidth, screenSize.landscapeScreenHeight);
    }

    /**
     * Replaces every child. A null or empty list leaves no children, and the next measure then
     * gives a height of zero.
     */
    public void setIssues(List<DatabaseIssue> issues) {
        mIssues = issues;
        mIssueViewHolders.clear();
        removeAllViews();
        createViews();
        requestLayout();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    public void setLayoutPriority(@LayoutPriority int layoutPriority) {
        mLayoutPriority = layoutPriority;
        requestLayout();
    }

    /**
     * Recolours titles that already exist and keeps the colour for titles created later by
     * createViews.
     */
    public void setIssuesTitleColor(int color) {
        mIssuesTitleColor = color;
        if (mIssueViews != null) {
            for (View issueView : mIssueViews) {
                ((TextView) issueView.findViewById(R.id.m_name)).setTextColor(color);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpecification, final int heightMeasureSpecification) {
        // Only the spec width is used as the measured width. The spec height is used only when the
        // height mode is not UNSPECIFIED.
        final int specWidth = MeasureSpec.getSize(widthMeasureSpecification);
        final int specHeight = MeasureSpec.getSize(heightMeasureSpecification);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpecification);
        if (mIssues == null || mIssueViews == null || mIssueViews.size() == 0) {
            setMeasuredDimension(specWidth, 0);
            return;
        }
        // createViews skipped null issues, so filtering them out here keeps this list aligned
        // index for index with mIssueViews and the size lists.
        final List<DatabaseIssue> issues = nonNullIssues(mIssues);

        // When the height is unbounded, the grid is sized from the display instead of from the
        // spec, and the height comes from the rows.
        if (specHeightMode == MeasureSpec.UNSPECIFIED) {
            IntSize screenSize = ImageLoading.displaySize(getContext());
            boolean portraitLayout = screenSize.width < screenSize.height;

            int spaceForIssueBackgrounds =
                (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

            // fullWidth is the long side and fullHeight the short side, each minus four margins.
            // For example, a 1080x1920 display with a 16px margin gives 1856 and 1016.
            int fullWidth = Math.max(screenSize.width, screenSize.height)
                            - spaceForIssueBackgrounds * 4;
            int fullHeight = Math.min(screenSize.width, screenSize.height)
                             - spaceForIssueBackgrounds * 4;
            // In portrait, the row width is the short side. With the example above, effectiveWidth
            // is 1016 and effectiveHeight is 1856.
            int effectiveWidth = portraitLayout ? fullHeight : fullWidth;
            int effectiveHeight = portraitLayout ? fullWidth : fullHeight;

            // The column count is chosen from the effective width in dp
            int effectiveWidthInDp =
                (int) (effectiveWidth / getContext().getResources().getDisplayMetrics().density);

            // At density 2.0, 1016px becomes 508dp. Under FILL_WIDTH that falls in the 450–800
            // band and gives 3 columns.
            mColumnCount = calculateNumColumnsForEffectiveWidth(effectiveWidthInDp, mLayoutPriority,
                                                                portraitLayout ? mPortraitSize
                                                                               :
                                                                mLandscapeSize);

            // The row count rounds up, so 7 issues in 3 columns give 3 rows, and the last row
            // holds one cover.
            mRowCount = (int) Math.ceil((float) issues.size() / (float) mColumnCount);
            mCoverSizes =
                calculateCoverSizes(effectiveWidth, mColumnCount, mRowCount, issues, getContext());

            // The same calculation is repeated with the axes swapped, using effectiveHeight and
            // the opposite orientation's screen size, to fill the alternate size list.
            int effectiveWidthInDpAlt =
                (int) (effectiveHeight / getContext().getResources().getDisplayMetrics().density);
            int columnCountAlt =
                calculateNumColumnsForEffectiveWidth(effectiveWidthInDpAlt, mLayoutPriority,
                                                     portraitLayout ? mLandscapeSize
                                                                    : mPortraitSize);
            mAlternateCoverSizes = calculateCoverSizes(effectiveHeight, columnCountAlt,
                                                       (int) Math.ceil((float) issues.size()
                                                                       / (float) columnCountAlt),
                                                       issues, getContext());
            // The height is the sum of the row heights, titles and row gaps. It is the same value
            // that onLayout's y reaches at the bottom of the last row.
            setMeasuredDimension(specWidth,
                                 calculateTotalHeight(mRowCount, mColumnCount, mCoverSizes, getContext()));
        } else {
            // With a bounded height, all covers go in a single row, fitted into the spec width,
            // and the spec height is used as given.
            mColumnCount = issues.size();
            mRowCount = 1;
            mCoverSizes =
                calculateCoverSizes(specWidth, mColumnCount, mRowCount, issues, getContext());
            mAlternateCoverSizes = mCoverSizes;
            setMeasuredDimension(specWidth, specHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mIssueViews == null || mIssueViews.size() == 0) {
            return;
        }
        // Guards against a layout pass that comes before any measure has set the grid counts.
        if (mColumnCount == 0 || mRowCount == 0) {
            return;
        }

        int width = r - l;

        int horizontalMargin =
            (int) getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        // Rows are separated by twice the spacing dimension. calculateTotalHeight uses the same
        // gap, so the measured height and the layout agree.
        int verticalMargin = 2 * horizontalMargin;
        int issueTitleHeight =
            (int) (SPACE_FOR_TITLE_DP * getContext().getResources().getDisplayMetrics().density);
        int y = 0;
        for (int i = 0; i < mRowCount; i++) {
            // Gives the number of views in row i. Only the last row can hold fewer than
            // mColumnCount.
            int visibleInThisRow = Math.min(mIssueViews.size() - i * mColumnCount, mColumnCount);

            boolean partialRow = visibleInThisRow < mColumnCount;
            // Only a partial row is centred, and only under CENTER_HORIZONTAL. Full rows, and any
            // other gravity, start at x = 0 with the fixed spacing.
            boolean hasMargin = mGravity == Gravity.CENTER_HORIZONTAL && partialRow;
            int actualHorizontalMargin;
            int x = 0;
            if (hasMargin) {
                int totalIssueWidth = 0;
                for (int j = i * mColumnCount; j < i * mColumnCount + visibleInThisRow; j++) {
                    totalIssueWidth += mCoverSizes.get(j).width;
                }
                int contentWidth = totalIssueWidth + horizontalMargin * (visibleInThisRow - 1);
                int availableWidth = width - contentWidth;
                if (visibleInThisRow > 1) {
                    // The ideal gap is the average cover width. It is capped so that visible+1
                    // gaps fit in the free width. One cover gets no gap and is simply centred.
                    float idealMargin = totalIssueWidth / (float) visibleInThisRow;
                    actualHorizontalMargin =
                        (int) Math.min(idealMargin, availableWidth / ((float) visibleInThisRow + 1f));
                } else {
                    actualHorizontalMargin = 0;
                }

                // Example: width 1000, two covers of 300 and spacing 10 give a free width of 390.
                // The gap is min(300, 390/3) = 130, and x = (390−130)/2 = 130.
                x += (availableWidth - actualHorizontalMargin) / 2;
            } else {
                actualHorizontalMargin = horizontalMargin;
            }
            for (int j = 0; j < mColumnCount; j++) {
                int issueIndex = i * mColumnCount + j;
                if (issueIndex >= mIssueViews.size()) {
                    break;
                }
                IntSize s = mCoverSizes.get(issueIndex);
                IntSize alternateSize = mAlternateCoverSizes.get(issueIndex);
                View issueView = mIssueViews.get(issueIndex);
                ImageView issueImage = (ImageView) issueView.findViewById(R.id.m_image);
                // The image's layout params are set to the cover size before measuring, so the
                // inflated layout gives the image exactly that size.
                ViewGroup.LayoutParams issueImageLayoutParameters = issueImage.getLayoutParams();
                issueImageLayoutParameters.width = s.width;
                issueImageLayoutParameters.height = s.height;
                issueImage.setLayoutParams(issueImageLayoutParameters);
                // The child is measured EXACTLY at the cover size plus the title height, and then
                // laid out in the same box.
                issueView.measure(MeasureSpec.makeMeasureSpec(s.width, MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(s.height + issueTitleHeight,
                                                              MeasureSpec.EXACTLY));
                issueView.layout(x, y, x + s.width, y + s.height + issueTitleHeight);
                x += s.width + actualHorizontalMargin;

                // The tag indexes the unfiltered mIssues, because createViews tagged each view
                // with its position counting nulls.
                DatabaseIssue issue = mIssues.get((Integer) issueView.getTag());

                // Images that already hold a bitmap are skipped, so later layout passes do not
                // load the same cover again.
                if (!coverIsLoaded(issueImage)) {
                    ImageLoading.loadCoverImages(s, alternateSize,
                                                 ImageLoading.maximumSizeForCoverThumbnail(getContext(), issue.getCoverImageSize()),
                                                 issue.getCoverImageUrl(), issueImage);
                }
            }
            // The row height is taken from the row's first cover, which works because
            // calculateCoverSizes gives covers in a row nearly equal heights.
            y += mCoverSizes.get(i * mColumnCount).height + issueTitleHeight + verticalMargin;
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is a position in mIssues. The cover image is passed as the shared element.
        int position = (Integer) view.getTag();
        if (mListener != null && mIssues != null) {
            mListener.onIssueClicked(mIssues.get(position), view.findViewById(R.id.m_image));
        }
    }

    @Override
    public IssueViewHolder getIssueViewHolder(Uri issueUri) {
        // Returns null before any issues are set, and also for a uri that has no view.
        if (mIssues == null) {
            return null;
        }
        return mIssueViewHolders.get(issueUri);
    }

    private static List<DatabaseIssue> nonNullIssues(List<DatabaseIssue> issues) {
        List<DatabaseIssue> result = new ArrayList<>(issues.size());
        for (DatabaseIssue issue : issues) {
            if (issue != null) {
                result.add(issue);
            }
        }
        return result;
    }

    /**
     * Child views are created only for non-null issues. Each is tagged with its original index and
     * registered with this view as its click listener.
     */
    private void createViews() {
        if (mIssues == null || mIssues.size() == 0) {
            mIssueViews = null;
            return;
        }
        final int count = mIssues.size();
        mIssueViews = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            DatabaseIssue issue = mIssues.get(i);
            if (issue == null) {
                continue;
            }
            // The view is inflated without attaching it to this view and added explicitly, so it
            // is added exactly once.
            View issueView = mInflater.inflate(R.layout.m_issue_view, this, false);
            final TextView titleText = (TextView) issueView.findViewById(R.id.m_name);
            titleText.setText(issue.getName());
            titleText.setTextColor(mIssuesTitleColor);
            mIssueViews.add(issueView);
            addView(issueView);
            mIssueViewHolders.put(issue.uri, new IssueViewHolder(issueView));
            issueView.setTag(i);
            issueView.setClickable(true);
            issueView.setOnClickListener(this);
        }
    }

    /**
     * A view counts as loaded when it has any drawable. A BitmapDrawable also needs a non-null
     * bitmap to count.
     */
    private boolean coverIsLoaded(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage =
                ((BitmapDrawable) drawable).getBitmap() != null;
        }
        return hasImage;
    }

    /**
     * Scales each row so that its covers share one height and together fill the row's width,
     * keeping each cover's aspect ratio. Sizes are returned in issue order.
     */
    private static List<IntSize> calculateCoverSizes(int effectiveWidth, int columnCount,
                                                     int rowCount,
                                                     List<DatabaseIssue> issues,
                                                     Context context) {
        List<IntSize> imageSizes;
        if (issues == null) {
            imageSizes = new ArrayList<>();
            return imageSizes;
        } else {
            imageSizes = new ArrayList<>(issues.size());
        }

        // The spacing between columns (columnCount−1 gaps) is removed first. For example, 940px
        // with spacing 20 and 3 columns leaves 900, so targetWidth is 300.
        int effectiveItemsWidth = effectiveWidth
                                  - (int) context.getResources()
                                      .getDimension(R.dimen.
                                                        m_latest_issues_views_spacing)
                                    * (columnCount - 1);

        int targetWidth = (int) (effectiveItemsWidth / (float) columnCount);

        // maxHeight is the tallest cover when each is scaled to targetWidth. With 300x400 and
        // 400x400 covers, that gives 400 and 300, so maxHeight is 400.
        int maxHeight = 0;
        for (DatabaseIssue issue : issues) {
            int height = (int) Math.floor(
                targetWidth * issue.getCoverImageSize().height /
                (float) issue.getCoverImageSize().width);
            maxHeight = Math.max(maxHeight, height);
        }

        // For each row, every cover is first scaled to maxHeight and the widths are summed. In the
        // example, 300 + 400 = 700.
        for (int row = 0; row < rowCount; ++row) {
            int totalItemsWidth = 0;
            int numVisibleItems = 0;
            for (int col = 0; col < columnCount; ++col) {
                int index = row * columnCount + col;
                if (index >= issues.size()) {
                    break;
                }

                ++numVisibleItems;

                DatabaseIssue issue = issues.get(index);

                totalItemsWidth +=
                    (int) (maxHeight * issue.getCoverImageSize().width /
                           (float) issue.getCoverImageSize().height);
            }

            // A partial row loses the width of its missing columns, so its covers are not
            // stretched to fill the whole width. Two covers out of three give 900 − 300 = 600.
            int partialRowHandicap =
                (columnCount - numVisibleItems) * targetWidth;

            int actualEffectiveWidth = effectiveItemsWidth - partialRowHandicap;

            for (int col = 0; col < columnCount; ++col) {
                int index = row * columnCount + col;
                if (index >= issues.size()) {
                    break;
                }
                DatabaseIssue issue = issues.get(index);

                int imageItemWidth =
                    (int) (issue.getCoverImageSize().width * maxHeight /
                           ((float) issue.getCoverImageSize().height));
                // Each cover gets a share of the row width in proportion to its width at
                // maxHeight. ceil(300/700·600) = 258, and ceil(400/700·600) = 343.
                int width = (int) Math.ceil(
                    imageItemWidth / ((float) totalItemsWidth) * actualEffectiveWidth);

                // The height follows from the width and the aspect ratio: ceil(258·400/300) = 344
                // and 343, so the row's heights differ only by rounding.
                int height = (int) Math.ceil(
                    (float) width * issue.getCoverImageSize().height
                    / issue.getCoverImageSize().width);
                IntSize size = new IntSize(width, height);
                imageSizes.add(size);

            }

        }
        return imageSizes;
    }

    /**
     * Chooses a column count for the priority. Only the two priorities that depend on orientation
     * use screenSize.
     */
    private static int calculateNumColumnsForEffectiveWidth(int effectiveWidthInDp,
                                                            @LayoutPriority
                                                            int layoutPriority,
                                                            IntSize screenSize) {
        switch (layoutPriority) {
            case FILL_WIDTH:
                return calculateNumColumnsForFillWidthMode(effectiveWidthInDp);
            case REDUCED_HEIGHT:
                return calculateNumColumnsForReducedHeightMode(effectiveWidthInDp);
            case FILL_WIDTH_EXTRA_HEIGHT:
                return calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidthInDp,
                                                                      screenSize);
            case LESS_REDUCED_HEIGHT:
                return calculateNumColumnsForLessReducedHeightMode(effectiveWidthInDp,
                                                                   screenSize);
            default:
                throw new IllegalStateException("Unsuported LayoutPriority");
        }
    }

    /**
     * A portrait screen size at 450dp or wider gets exactly 2 columns. Any other case uses the
     * FILL_WIDTH table.
     */
    private static int calculateNumColumnsForFillWidthModeExtraHeight(int effectiveWidthInDp,
                                                                      IntSize screenSize) {
        if ((screenSize == null) || (effectiveWidthInDp < WIDTH_DP_LOW)) {
            return calculateNumColumnsForFillWidthMode(effectiveWidthInDp);
        } else if (screenSize.width > screenSize.height) {
            //landscape use standard calculation
            return calculateNumColumnsForFillWidthMode(effectiveWidthInDp);
        } else {
            //Portrait
            return 2;
        }
    }

    /**
     * A portrait screen size at 450dp or wider gets 3 columns when narrow and 5 otherwise. For
     * example, 1080x1920 has a ratio of 1.78, so it gets 3. Any other case uses the REDUCED_HEIGHT
     * table.
     */
    private static int calculateNumColumnsForLessReducedHeightMode(int effectiveWidthInDp,
                                                                   IntSize screenSize) {
        if ((screenSize == null) || (effectiveWidthInDp < WIDTH_DP_LOW)) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidthInDp);
        } else {
            if (screenSize.width > screenSize.height) {
                //Landscape reported screen size
                return calculateNumColumnsForReducedHeightMode(effectiveWidthInDp);
            } else if (screenSize.height / (float) screenSize.width > NARROW_ASPECT_RATIO_LIMIT) {
                //Narrow screen
                return 3;
            } else {

                return 5;
            }
        }
    }

    private static int calculateTotalHeight(int rowCount, int columnCount,
                                            List<IntSize> coverSizes, Context context) {
        // This value is the gap between rows, twice the spacing, the same as verticalMargin in
        // onLayout.
        int horizontalMargin = 2 * (int) context.getResources().getDimension(
            R.dimen.m_latest_issues_views_spacing);
        int titleHeight =
            (int) (SPACE_FOR_TITLE_DP * context.getResources().getDisplayMetrics().density);

        int totalHeight = 0;
        for (int i = 0; i < rowCount; ++i) {
            // Each row counts the height of its first cover plus the title height.
            totalHeight += coverSizes.get(i * columnCount).height + titleHeight;
        }
        totalHeight += horizontalMargin * (rowCount - 1);
        return totalHeight;
    }

    /**
     * Widths below 450dp give 2 columns, below 800dp give 3, below 1100dp give 4, and anything
     * wider gives 5.
     */
    private static int calculateNumColumnsForFillWidthMode(int effectiveWidthInDp) {
        return effectiveWidthInDp < WIDTH_DP_LOW
               ? 2
               : (effectiveWidthInDp < WIDTH_DP_MEDIUM
                  ? 3
                  : (effectiveWidthInDp < WIDTH_DP_HIGH ? 4 : 5));
    }

    /**
     * This table gives more columns than the FILL_WIDTH table at each width: 3, 5, 6 or 7, on the
     * same dp limits.
     */
    private static int calculateNumColumnsForReducedHeightMode(int effectiveWidthInDp) {
        return effectiveWidthInDp < WIDTH_DP_LOW
               ? 3
               : (effectiveWidthInDp < WIDTH_DP_MEDIUM
                  ? 5
                  : (effectiveWidthInDp < WIDTH_DP_HIGH ? 6 : 7));
    }

}
