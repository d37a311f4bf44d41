/*
 * Shows one issue as a manually laid-out FrameLayout: a cover image view inflated from a layout, a
 * title, a description, a no-access label and buttons built from the interactor's view model.
 * setIssue stores the issue, fills the texts, passes it to the interactor and requests layout; the
 * interactor answers through onViewModelUpdate, which replaces the buttons and label text and
 * requests layout again. onMeasure picks a compact or wide layout from the width in dp, computes
 * cover sizes into shared IntSize fields and returns the total height. onLayout then places every
 * child from mLayoutType and mCoverSize as the last measure left them, and starts cover image
 * loading when the bounds or the issue change.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint expects a (Context, AttributeSet) constructor for inflation from XML; both constructors
 * here also need an interactor, so the view can only be built in code.
 */
@SuppressLint("ViewConstructor")
public class LatestIssueView extends FrameLayout implements LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener {

    /**
     * Sizes in dp, converted to pixels with Helpers.convertDpToPixels where they are used, so they
     * scale with screen density.
     */
    private final int BUTTONS_VERTICAL_SPACING_DP = 8;
    private final int BUTTON_HEIGHT_DP = 48;
    private final int MAX_BUTTON_WIDTH_DP = 320;
    private final int BUTTON_PADDING_DP = 21;
    private final int BUTTON_MARGIN_DP = 14;

    private final int PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP = 8;
    private final int PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP = 46;
    private final int PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP = 19;
    private final int PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP = 15;
    private final int PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP = 115;
    private final int PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP = 17;

    private final int WIDE_TITLE_TEXT_SIZE_SP = 24;
    private final int WIDE_DESCRIPTION_TEXT_SIZE_SP = 18;
    private final int WIDE_DESCRIPTION_VERTICAL_PADDING_DP = 8;
    private final int WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP = 17;

    /**
     * onMeasure throws on any other value, while onLayout sends anything that is not
     * PORTRAIT_COMPACT to the wide layout.
     */
    private static final int PORTRAIT_COMPACT = 1;
    private static final int WIDE = 0;

    private final LatestIssueViewInteractor mInteractor;
    private Context mContext;

    /**
     * While mIssue is null, measuring takes the parent's sizes unchanged and layout places
     * nothing.
     */
    private DatabaseIssue mIssue;
    /**
     * Compared by reference in onLayout so cover images are requested again only for a different
     * issue object or changed bounds.
     */
    private DatabaseIssue mLastLayoutIssue;
    /**
     * Created as 0x0 in setupSubviews and filled by IntSize.scaleSizeToMaxSize in onMeasure;
     * mMaxCoverSize and mCoverSize can end up referencing the same instance as one of the other
     * two.
     */
    private IntSize mPortraitCoverSize;
    private IntSize mLandscapeCoverSize;
    private IntSize mMaxCoverSize;
    private IntSize mCoverSize;

    /**
     * Written by onMeasure and read by onLayout, so layout relies on a measure pass having run
     * first.
     */
    private int mLayoutType;
    private final ColorConfiguration mColorConfiguration;
    private UserProfile mUserProfile;

    private View mIssueView;
    private TextView mTitle;
    private TextView mIssueDescription;
    private TextView mNoIssueAccessLabel;

    private List<Button> mButtons;

    /**
     * When true, compact mode subtracts the horizontal margin on both sides of the usable width,
     * otherwise only once; it has no effect until the next measure and layout, because the setter
     * does not request one.
     */
    private boolean mUseInternalPaddingInPortraitMode = true;

    public LatestIssueView(Context context, LatestIssueViewInteractor interactor) {
        this(context, interactor, null);
    }

    public LatestIssueView(Context context, LatestIssueViewInteractor interactor, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mInteractor = interactor;
        // The interactor reports button changes back through onViewModelUpdate.
        mInteractor.setViewModelListener(this);

        mUserProfile = UserProfile.newInstance(context);
        mColorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();

        // Not attached here (attachToRoot is false); setupSubviews adds it as the first child.
        mIssueView = LayoutInflater.from(mContext).inflate(R.layout.m_issue_view, this, false);

        mTitle = new TextView(mContext);
        mIssueDescription = new TextView(mContext);

        mNoIssueAccessLabel = new TextView(mContext);
        // This text size feeds getNoAccessToIssueHeight, which computes the label height from the
        // text size and typeface.
        mNoIssueAccessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        mNoIssueAccessLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mButtons = new ArrayList<>();

        setBackgroundColor(mColorConfiguration.getLatestIssueBackground());

        // Must come after the TextViews are created, because it configures and adds them and
        // allocates the IntSize fields that onMeasure copies.
        setupSubviews();
    }


    public void setIssue(DatabaseIssue issue) {
        mIssue = issue;

        // The texts are filled before the interactor is told, so any view model update it sends
        // back already finds the new title and description in place.
        setIssueData();
        mInteractor.setIssue(mIssue);
        // Measuring depends on the issue's cover size and description, so a new issue needs a
        // fresh measure and layout.
        requestLayout();
    }

    public void setUseInternalPaddingInPortraitMode(boolean useInternalPaddingInPortraitMode) {
        mUseInternalPaddingInPortraitMode = useInternalPaddingInPortraitMode;
    }

    /**
     * Width is always accepted as given; only the height is computed, from the cover, texts, label
     * and buttons of the chosen layout type.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (mIssue == null) {
            setMeasuredDimension(width, height);
            return;
        }

        // Taking min and max makes the bounds below independent of the current orientation.
        IntSize displaySize = ImageLoading.displaySize(getContext());
        int smallDimension = Math.min(displaySize.width, displaySize.height);
        int bigDimension = Math.max(displaySize.width, displaySize.height);

        int horizontalMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        IntSize coverImageSize = mIssue.getCoverImageSize();

        // Example with a 1080x1920 display and a 32 px margin: portrait bound 952x1664, landscape
        // bound 1792x760.
        int portraitMaxWidth = smallDimension - horizontalMargin * 4;
        int portraitMaxHeight = bigDimension - horizontalMargin * 8;
        int landscapeMaxWidth = bigDimension - horizontalMargin * 4;
        int landscapeMaxHeight = smallDimension - horizontalMargin * 10;

        mLayoutType = calculateLayoutType(width, height);
        if (mLayoutType == WIDE) {
            // The compound assignment truncates, so 952 becomes 571 and leaves room for the text
            // column beside the cover.
            portraitMaxWidth *= 0.6;
        }

        // Copies before setSize so an instance that mMaxCoverSize may still share with
        // mPortraitCoverSize or mLandscapeCoverSize from an earlier pass is not overwritten.
        mMaxCoverSize = mMaxCoverSize.copy();
        mMaxCoverSize.setSize(portraitMaxWidth, portraitMaxHeight);
        IntSize.scaleSizeToMaxSize(coverImageSize, mMaxCoverSize, mPortraitCoverSize);

        mMaxCoverSize = mMaxCoverSize.copy();
        mMaxCoverSize.setSize(landscapeMaxWidth, landscapeMaxHeight);
        IntSize.scaleSizeToMaxSize(coverImageSize, mMaxCoverSize, mLandscapeCoverSize);

        // The wider of the two scaled sizes becomes the largest size handed to image loading in
        // onLayout.
        if (mPortraitCoverSize.width > mLandscapeCoverSize.width) {
            mMaxCoverSize = mPortraitCoverSize;
        } else {
            mMaxCoverSize = mLandscapeCoverSize;
        }

        int newHeight = 0;
        switch (mLayoutType) {
            case WIDE: {
                // Wide layout uses the scaled size for the current orientation; the height adds
                // the margin above and below the cover.
                boolean isInPortrait = displaySize.width < displaySize.height;
                IntSize calculatedCoverSize = isInPortrait ? mPortraitCoverSize : mLandscapeCoverSize;

                newHeight = calculatedCoverSize.height + horizontalMargin * 2;

                // This makes mCoverSize share an instance with one of the two orientation fields,
                // which is why the compact branch copies it before writing.
                mCoverSize = calculatedCoverSize;
                break;
            }
            case PORTRAIT_COMPACT: {
                IntSize compactMaxSize = mMaxCoverSize.copy();
                int compactMaxWidth = mUseInternalPaddingInPortraitMode ? width - horizontalMargin * 2 : width - horizontalMargin;
                int compactMaxHeight = height;
                // With no height limit the bound follows the cover's aspect ratio, so width limits
                // the scale: a 1000 px width and a 600x800 cover give 1333. Without a cover size
                // the spec height is kept.
                if (heightMode == MeasureSpec.UNSPECIFIED && coverImageSize != null) {
                    compactMaxHeight = compactMaxWidth * coverImageSize.height / coverImageSize.width;
                }
                compactMaxSize.setSize(compactMaxWidth, compactMaxHeight);

                mCoverSize = mCoverSize.copy();
                IntSize.scaleSizeToMaxSize(coverImageSize, compactMaxSize, mCoverSize);
                int titleHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
                int descriptionHeight;
                // The description is measured here with an AT_MOST cap, and
                // onLayoutPortraitCompact reuses that measured height without measuring it again.
                if (!TextUtils.isEmpty(mIssue.getDescription())) {
                    int maxDescriptionHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP);
                    mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP);

                    int descriptionWidthSpec = MeasureSpec.makeMeasureSpec(compactMaxWidth, MeasureSpec.EXACTLY);
                    int descriptionHeightSpec = MeasureSpec.makeMeasureSpec(maxDescriptionHeight, MeasureSpec.AT_MOST);
                    mIssueDescription.measure(descriptionWidthSpec, descriptionHeightSpec);
                    descriptionHeight = mIssueDescription.getMeasuredHeight() + (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
                } else {
                    descriptionHeight = 0;
                }

                // Button and label heights use the same helpers as onLayoutPortraitCompact, so the
                // height returned here matches what layout places.
                int buttonWidth = getButtonWidth(width);
                int buttonMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);

                int noAccessLabelHeight = 0;
                if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
                    noAccessLabelHeight = getNoAccessToIssueHeight(buttonWidth, buttonMargin);
                }

                // Starts with the gap above the buttons; each button then adds its height plus one
                // spacing, the last one included.
                int totalButtonHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);

                int spacingBetweenButtons = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);

                for (Button button : mButtons) {
                    int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, button);
                    totalButtonHeight += buttonHeight + spacingBetweenButtons;
                }

                newHeight = mCoverSize.height + horizontalMargin * 2 + titleHeight + descriptionHeight + noAccessLabelHeight + totalButtonHeight;
                break;
            }
            default: {
                throw new IllegalStateException("unknown layout type: " + mLayoutType);
            }
        }

        // The image view and its container get exactly the cover size, the same size onLayout
        // gives mIssueView.
        ImageView imageView = (ImageView) mIssueView.findViewById(R.id.m_image);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = mCoverSize.width;
        layoutParams.height = mCoverSize.height;
        imageView.setLayoutParams(layoutParams);

        mIssueView.measure(MeasureSpec.makeMeasureSpec(mCoverSize.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCoverSize.height, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, newHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing is placed, and no images are loaded, until an issue is set.
        if (mIssue == null) {
            return;
        }
        IntSize displaySize = ImageLoading.displaySize(getContext());
        boolean isInPortrait = displaySize.width < displaySize.height;

        // Any type other than PORTRAIT_COMPACT gets the wide layout.
        switch (mLayoutType) {
            case PORTRAIT_COMPACT: {
                onLayoutPortraitCompact(changed, l, t, r, b);
                break;
            }
            default: {
                onLayoutWide(changed, l, t, r, b, isInPortrait);
            }
        }

        // mLastLayoutIssue is updated only after the load call, so an issue missing its cover size
        // or URL logs the warning again on every qualifying layout.
        if (changed || mLastLayoutIssue != mIssue) {
            IntSize coverImageSize = mIssue.getCoverImageSize();
            String coverImageUrl = mIssue.getCoverImageUrl();

            if (coverImageSize == null || coverImageUrl == null) {
                Log.warn("Required cover image properties missing.");
                return;
            }

            IntSize maximumThumbnailSize = ImageLoading.maximumSizeForCoverThumbnail(getContext(), coverImageSize);
            ImageView imageView = (ImageView) mIssueView.findViewById(R.id.m_image);
            ImageLoading.loadCoverImages(mCoverSize, mMaxCoverSize, maximumThumbnailSize, coverImageUrl, imageView);
            mLastLayoutIssue = mIssue;
        }
    }

    @Override
    public void onViewModelUpdate(final LatestIssueButtonsViewModel viewModel) {
        // Whether this text is empty decides, in both measure and layout, whether the label takes
        // up space.
        mNoIssueAccessLabel.setText(viewModel.noAccessToIssueString);
        createButtons(viewModel.buttons);
        // The button count and texts change the height, so a new measure is needed.
        requestLayout();
    }

    private void createButtons(List<LatestIssueButtonViewModel> buttonsViewModel) {
        // Old buttons are children of this view, so they must be removed from the hierarchy, not
        // just dropped from the list, or they would remain on screen.
        for (Button button : mButtons) {
            removeView(button);
        }
        mButtons.clear();

        UiConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        for (LatestIssueButtonViewModel buttonViewModel : buttonsViewModel) {
            // Wrapping the context applies the Maggio_Button style as the theme of each new
            // button.
            Button button = new Button(new ContextThemeWrapper(mContext, R.style.Maggio_Button));
            // A buttonType of 1 gets the special style; any other value gets the normal one.
            if (buttonViewModel.buttonType != 1) {
                mColorConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle(false));
            } else {
                mColorConfiguration.setButtonSpecialStyle(button, uiConfiguration.getButtonStyle(true));
            }

            button.setText(buttonViewModel.title);
            button.setOnClickListener(buttonViewModel.action);

            // The buttons are children with no layout params of their own; both layout methods
            // measure and place them manually.
            addView(button);
            mButtons.add(button);
        }
    }

    /**
     * Stacks cover, title, optional description, optional no-access label and buttons from top to
     * bottom, matching the sum computed in onMeasure.
     */
    private void onLayoutPortraitCompact(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l;

        int horizontalMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        int actualViewWidth = mUseInternalPaddingInPortraitMode ? viewWidth - horizontalMargin * 2 : viewWidth - horizontalMargin;

        // Centers the cover when it is narrower than the usable width, otherwise pins it at the
        // margin; for a 1080 px view and an 800 px cover, left is 140.
        int imageViewLeft = mCoverSize.width < actualViewWidth ? (int) ((viewWidth - mCoverSize.width) / 2f) : horizontalMargin;
        // The top edge sits one margin down, the same margin onMeasure counts above the cover.
        mIssueView.layout(imageViewLeft, horizontalMargin, imageViewLeft + mCoverSize.width, horizontalMargin + mCoverSize.height);

        int textsTop = horizontalMargin + mCoverSize.height;

        // layout title
        int titleHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP);

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY);
        // The title spans the full view width at a fixed 46 dp height, the same title height
        // onMeasure adds.
        mTitle.measure(widthMeasureSpec, heightMeasureSpec);
        mTitle.layout(0, textsTop, viewWidth, textsTop + titleHeight);
        textsTop += titleHeight;

        //Layout description
        int descriptionHeight = TextUtils.isEmpty(mIssue.getDescription()) ? 0 : mIssueDescription.getMeasuredHeight();
        if (descriptionHeight > 0) {
            mIssueDescription.layout(horizontalMargin, textsTop, horizontalMargin + actualViewWidth, textsTop + descriptionHeight);
            textsTop += descriptionHeight + (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
        }

        // layout buttons
        int buttonsTop = textsTop + (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP); // add a padding between the texts and buttons

        int buttonWidth = getButtonWidth(viewWidth);
        int buttonMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);

        // Centers the buttons; e.g. a 1080 px view and 640 px buttons leave 220 px on each side.
        int buttonsLeftMargin = Math.round((viewWidth - buttonWidth) / 2f);

        // layout no access to issue label
        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            int height = getNoAccessToIssueHeight(buttonWidth, buttonMargin);

            layoutNoIssueAccessLabel(buttonWidth, height, buttonsLeftMargin, buttonsTop);

            // The label occupies the space directly above the first button.
            buttonsTop += height;
        }

        int spacingBetweenButtons = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);

        for (Button button : mButtons) {
            int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, button);

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY);
            button.measure(widthMeasureSpec, heightMeasureSpec);

            int buttonRight = buttonsLeftMargin + buttonWidth;
            button.layout(buttonsLeftMargin, buttonsTop, buttonRight, buttonsTop + button.getMeasuredHeight());

            // getHeight now reflects the bounds set by the layout call just above.
            buttonsTop += button.getHeight() + spacingBetweenButtons;
        }
    }

    /**
     * Places the cover at the top-left and the title, description, no-access label and buttons in
     * a column to its right, with the buttons anchored to the bottom.
     */
    private void onLayoutWide(boolean changed, int l, int t, int r, int b, boolean isInPortrait) {
        int viewHeight = b - t;

        int horizontalMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        IntSize coverSize = mCoverSize;
        mIssueView.layout(horizontalMargin, horizontalMargin, horizontalMargin + coverSize.width, horizontalMargin + coverSize.height);

        // layout title
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_TITLE_TEXT_SIZE_SP);

        int titleLeft = horizontalMargin + coverSize.width;
        // The text column runs from the cover's right edge to the view's right edge, with no
        // margin on the right.
        int textsAvailableWidth = r - l - titleLeft;

        int titleWidthMeasureSpec = MeasureSpec.makeMeasureSpec(textsAvailableWidth, MeasureSpec.EXACTLY);
        // An unspecified height lets a long title wrap to as many lines as it needs.
        int titleHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mTitle.measure(titleWidthMeasureSpec, titleHeightMeasureSpec);

        int titleHeight = mTitle.getMeasuredHeight();

        mTitle.layout(titleLeft, horizontalMargin, titleLeft + textsAvailableWidth, horizontalMargin + mTitle.getMeasuredHeight());

        int buttonWidth = getButtonWidth(textsAvailableWidth);
        int buttonMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
        int buttonsLeft = Math.round((textsAvailableWidth - buttonWidth) / 2f) + titleLeft;

        int noAccessToIssueLabelHeight = 0;

        // With no buttons, the label's bottom edge lands on the bottom edge of the view.
        int buttonsTop = viewHeight;
        int heightForButtons = 0;
        int spacingBetweenButtons;

        if (!mButtons.isEmpty()) {
            spacingBetweenButtons = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
            List<Integer> buttonHeightsList = new ArrayList<>();
            for (Button button : mButtons) {
                int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, button);
                buttonHeightsList.add(buttonHeight);
                heightForButtons += buttonHeight + spacingBetweenButtons;
            }
            // Removes the spacing added after the last button. Example: two 100 px buttons and 16
            // px spacing give 216 px, so with an 800 px view and a 32 px margin the buttons start
            // at 552.
            heightForButtons -= spacingBetweenButtons;

            buttonsTop = viewHeight - horizontalMargin - heightForButtons;
            int buttonTop = buttonsTop;
            for (Button button : mButtons) {
                // Looks up the height computed for this button in the first loop, so measuring and
                // placement use the same value.
                int buttonIndex = mButtons.indexOf(button);
                int buttonHeight = buttonHeightsList.get(buttonIndex);
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
                int heightMeasureSpec = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY);
                button.measure(widthMeasureSpec, heightMeasureSpec);
                button.layout(buttonsLeft, buttonTop, buttonsLeft + buttonWidth, buttonTop + button.getMeasuredHeight());

                buttonTop += buttonHeight + spacingBetweenButtons;
            }
        }

        // the no access label sits directly above the buttons
        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            noAccessToIssueLabelHeight = getNoAccessToIssueHeight(buttonWidth, buttonMargin);
            // Counting the label here shrinks the space left for the description below.
            heightForButtons += noAccessToIssueLabelHeight;

            layoutNoIssueAccessLabel(buttonWidth, noAccessToIssueLabelHeight, buttonsLeft, buttonsTop - noAccessToIssueLabelHeight);
        }

        if (!TextUtils.isEmpty(mIssue.getDescription())) {
            spacingBetweenButtons = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
            int padding = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP);

            // The description may fill whatever lies between the title and the label or buttons,
            // less the margins and one spacing; AT_MOST lets shorter text stay shorter.
            int maxHeight = viewHeight - horizontalMargin * 2 - spacingBetweenButtons - titleHeight - heightForButtons;
            int maxWidth = textsAvailableWidth - padding * 2;

            int top = horizontalMargin + mTitle.getMeasuredHeight() + spacingBetweenButtons;

            mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_DESCRIPTION_TEXT_SIZE_SP);

            int descriptionWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            int descriptionHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

            mIssueDescription.measure(descriptionWidthMeasureSpec, descriptionHeightMeasureSpec);
            mIssueDescription.layout(titleLeft + padding, top, titleLeft + padding + maxWidth, top + mIssueDescription.getMeasuredHeight());
        }
    }

    /**
     * Wraps the text at the button width less the inner margin on each side, then adds that margin
     * above and below.
     */
    private int getNoAccessToIssueHeight(int buttonWidth, int buttonMargin) {
        String noAccessToIssueString = mNoIssueAccessLabel.getText().toString();
        return UIUtils.getTextHeight(noAccessToIssueString, buttonWidth - buttonMargin * 2, mNoIssueAccessLabel.getTextSize(), mNoIssueAccessLabel.getTypeface()) + buttonMargin * 2;
    }

    private void layoutNoIssueAccessLabel(int buttonWidth, int noAccessToIssueLabelHeight, int buttonsLeft, int buttonsBottom) {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(noAccessToIssueLabelHeight, MeasureSpec.EXACTLY);

        mNoIssueAccessLabel.measure(widthMeasureSpec, heightMeasureSpec);
        mNoIssueAccessLabel.layout(buttonsLeft, buttonsBottom, buttonsLeft + buttonWidth, buttonsBottom + mNoIssueAccessLabel.getMeasuredHeight());
    }

    /**
     * The view width minus 21 dp per side, capped at 320 dp; at density 2 a 1080 px view gives 996
     * px, capped to 640.
     */
    private int getButtonWidth(int viewWidth) {
        float buttonWidthBySize = viewWidth - Helpers.convertDpToPixels(mContext, BUTTON_PADDING_DP) * 2;
        return (int) Math.min(buttonWidthBySize, Helpers.convertDpToPixels(mContext, MAX_BUTTON_WIDTH_DP));
    }

    /**
     * Same formula as the label height, using the button's own text, size and typeface.
     */
    private static int getButtonHeight(int buttonWidth, int buttonMargin, Button button) {
        String title = button.getText().toString();
        return UIUtils.getTextHeight(title, buttonWidth - buttonMargin * 2, button.getTextSize(), button.getTypeface()) + buttonMargin * 2;
    }

    /**
     * The dp margin in pixels plus the button stroke width from resources.
     */
    private static int buttonInnerMargin(Context context, int buttonMargin) {
        int verticalMargin = (int) Helpers.convertDpToPixels(context, buttonMargin);
        verticalMargin += (int) context.getResources().getDimension(R.dimen.m_button_stroke_width);
        return verticalMargin;
    }

    private void setIssueData() {
        mTitle.setText(mIssue.getName());
        mIssueDescription.setText(mIssue.getDescription());
        // Clears the line cap from the previous issue; the observer registered next sets a new cap
        // after the next global layout.
        mIssueDescription.setMaxLines(Integer.MAX_VALUE);
        addObserverForSettingMaxLines(mIssueDescription);
    }

    private void setupSubviews() {
        mIssueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the cover triggers the interactor's default action.
                mInteractor.defaultActionClick();
            }
        });
        mTitle.setGravity(Gravity.CENTER);

        mIssueDescription.setEllipsize(TextUtils.TruncateAt.END);
        addObserverForSettingMaxLines(mIssueDescription);

        // Children are drawn in the order they are added.
        addView(mIssueView);
        addView(mTitle);
        addView(mIssueDescription);
        addView(mNoIssueAccessLabel);

        // 0x0 placeholders so that onMeasure can copy and resize them on its first pass.
        mPortraitCoverSize = new IntSize(0, 0);
        mLandscapeCoverSize = new IntSize(0, 0);
        mMaxCoverSize = new IntSize(0, 0);
        mCoverSize = new IntSize(0, 0);
    }

    /**
     * Only the width decides: 1080 px at density 2.625 is 411 dp and gives the compact layout;
     * 1600 px at density 2 is 800 dp and gives the wide layout.
     */
    private int calculateLayoutType(int width, int height) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int smallestDPDimension = (int) (width / metrics.density);

        int portraitCompactDimension = 600;
        if (smallestDPDimension <= portraitCompactDimension) {
            return PORTRAIT_COMPACT;
        } else {
            return WIDE;
        }
    }

    /**
     * Limits a TextView to as many whole lines as fit in its laid-out height, once, after the next
     * global layout.
     */
    private void addObserverForSettingMaxLines(final TextView textView) {
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Integer division drops a partly visible line, so END ellipsizing lands on the
                // last whole line. For example, 115 px of height at a 24 px line height gives 4
                // lines. The listener removes itself, so this runs only after the first global
                // layout following its registration.
                int lines = textView.getHeight() / textView.getLineHeight();

                textView.setMaxLines(lines);

                // API 16 introduced removeOnGlobalLayoutListener; older versions only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
}
