/*
 * Lays out news headlines in a grid. Each cell is inflated with an image, a title and a date, and
 * a click reports the cell's index to a listener. setArticles caps the count at six and builds the
 * cells. When the height is bounded, onMeasure resets the count to as many rows as fit and
 * rebuilds the cells only if the count changed. The image loader factory must be set before any
 * article with an image URL is shown, or building the cells throws. Loaders made for the current
 * cells are kept in a list that each rebuild clears.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.news.DateFormatter;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoader;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesView extends GridLayout implements View.OnClickListener {
    /**
     * Height budgeted per headline row, used by onMeasure to work out how many rows fit.
     */
    private static final int TOTAL_HEADLINE_HEIGHT_DP = 129;
    public static final int IMAGE_WIDTH_DP = 150;

    /**
     * Caps only the count set by setArticles; onMeasure can later raise it up to the number of
     * rows that fit.
     */
    private static final int MAX_HEADLINES_NUMBER = 6;

    public interface Listener {
        void onHeadlineClicked (int headlineIndex);
    }
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final DateFormatter mDateFormatter;

    private NewsArticle[] mArticles;
    private final List<NewsFeedFrontImageLoader> mImageLoaders;
    private Listener mListener;
    /**
     * Number of cells actually built; never more than the articles array length.
     */
    private int mNumHeadlines = 0;

    private boolean mUseReducedSmallFont = false;

    public HeadlinesView(Context context) {
        this(context, null);
    }

    public HeadlinesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mImageLoaders = new ArrayList<>();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // Whether dates use 12- or 24-hour time follows the device setting when the view is
        // constructed.
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
    }

    private NewsFeedFrontImageLoaderFactory mImageLoaderFactory;

    /**
     * Must be called for every view that's created before any other method is called (has to be before
     * setting articles)
     */
    public void setImageLoaderFactory(NewsFeedFrontImageLoaderFactory factory) {
        mImageLoaderFactory = factory;
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int columnCount = getColumnCount();
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ||
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // Example: a 400 px height with 129 dp rows at density 2 (258 px) gives floor(1.55) =
            // 1 row, so 2 columns allow at most 2 headlines.
            int maxRows = (int) Math.floor(
                    (MeasureSpec.getSize(heightMeasureSpec)) / Helpers.convertDpToPixels(mContext, TOTAL_HEADLINE_HEIGHT_DP));
            int originalHeadlines = mNumHeadlines;

            if (mArticles != null) {
                // Bounded only by the space measured, so this can exceed MAX_HEADLINES_NUMBER.
                mNumHeadlines = Math.min(mArticles.length, maxRows * columnCount);
            } else {
                mNumHeadlines = 0;
            }

            // Rebuilding only on a change avoids re-inflating cells and restarting image loads on
            // every measure pass. The rebuild also sets the row count before super.onMeasure runs.
            if (originalHeadlines != mNumHeadlines) {
                updateSubviews();
            }

        } else {
            // the height is unconstrained, so we're just going to show all of the headlines
            // and expect the parent to handle scrolling
            setRowCount(calculateRowCount(columnCount));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setArticles(NewsArticle[] articles) {
        mArticles = articles;
        // articles must be non-null; reading length on null throws NullPointerException.
        mNumHeadlines = Math.min(articles.length, MAX_HEADLINES_NUMBER);
        updateSubviews();
    }

    public void setUseReducedSmallFont(boolean useReducedSmallFont) {
        // The container sets this on every measure pass; items are rebuilt only on a change.
        if (useReducedSmallFont == mUseReducedSmallFont) return;
        mUseReducedSmallFont = useReducedSmallFont;
        updateSubviews();
        // We need to refresh to the layout to show changes.
        requestLayout();
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    @Override public void onClick(View view) {
        // The tag is the cell index set in updateSubviews, which matches the position in the
        // articles array.
        int clickedHeadline = (Integer) view.getTag();
        if (mListener != null) {
            mListener.onHeadlineClicked(clickedHeadline);
        }
    }

    private void updateSubviews() {
        // Every rebuild starts from an empty grid and drops the old loaders. With no articles set,
        // the grid stays empty.
        removeAllViews();
        mImageLoaders.clear();

        if (mArticles == null) {
            return;
        }

        int columnCount = getColumnCount();
        // An unset column count falls back to one column, so the row count stays positive and
        // every headline gets its own row.
        if(columnCount <= 0) {
            Log.warn("set the column count before populating the view");
            columnCount = 1;
        }

        // Example: 5 headlines in 2 columns give ceil(2.5) = 3 rows.
        setRowCount(calculateRowCount(columnCount));
        for (int i = 0; i < mNumHeadlines; ++i) {
            NewsArticle headline = mArticles[i];
            View headLineItem = mLayoutInflater.inflate(R.layout.m_headline_news, this, false);
            final ImageView imageView = (ImageView) headLineItem.findViewById(R.id.m_news_image);
            TextView textView = (TextView) headLineItem.findViewById(R.id.m_news_title);
            TextView dateView = (TextView) headLineItem.findViewById(R.id.m_news_date);

            if (mUseReducedSmallFont) {
                // The reduced-font mode replaces the title's text appearance with the platform
                // medium appearance.
                textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            }
            if(headline.getHeadlineImageUrl() != null) {
                // The factory is needed only when an article has an image URL; articles without
                // images never touch it.
                if(mImageLoaderFactory == null) throw new IllegalStateException("mImageLoaderFactory is null");
                NewsFeedFrontImageLoader loader = mImageLoaderFactory.loader(imageView);
                mImageLoaders.add(loader);
                loader.loadArticleFrontImage(headline);
            }
            else {
                // Articles without an image URL hide the image view, so the text takes the space.
                imageView.setVisibility(GONE);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            textView.setText(headline.title);
            dateView.setText(mDateFormatter.getFormattedDate(headline.date));
            // onClick reads this index back to report which headline was tapped.
            headLineItem.setTag(i);
            headLineItem.setClickable(true);
            headLineItem.setOnClickListener(this);
            // Adding at index i keeps the cell order the same as the article order.
            addView(headLineItem, i);
        }
    }

    private int calculateRowCount(int columnCount){
        // Float division lets ceil round a partly filled row up; zero headlines give zero rows.
        return (int) Math.ceil(mNumHeadlines / (float) columnCount);
    }
}
