/*
 * Maps an app-level color scheme onto the colors, drawables and widget styling used by the library
 * UI. Most getters forward to AppColorConfiguration or to its tab bar and reader
 * sub-configurations, and a few return fixed values. Button styling runs from the public normal
 * and special entry points, through a private overload that chooses text and tint colors, to the
 * public overload that builds a rounded GradientDrawable, and then to a static helper that applies
 * it to the Button. Resources supplies the corner radius and stroke width dimensions and the
 * back-arrow drawable.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {

    /**
     * Read for button and card dimensions and for the action bar up-arrow drawable.
     */
    private final Resources mResources;
    private AppColorConfiguration mAppColorConfiguration;

    public ColorConfiguration(Resources resources, AppColorConfiguration appColorConfiguration) {
        mResources = resources;
        mAppColorConfiguration = appColorConfiguration;
    }

    public int getLibraryBackgroundColor() {
        return mAppColorConfiguration.getLibraryBackgroundColor();
    }

    public int getColorPrimary() {
        // Returns the same value as getColorTabBarBackground.
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public int getColorPrimaryDark() {
        // Fixed black, whatever the app configuration holds.
        return Color.BLACK;
    }

    public int getColorAccent() {
        // Also used to tint the action bar title and up arrow in setActionBarStyle.
        return mAppColorConfiguration.getLibraryTintColor();
    }

    public int getColorTabBarSelectedTitle() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
    }

    public int getColorTabBarNonSelectedTitles() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
    }

    public int getSelectionViewBackgroundColor() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    public int getColorTabBarBackground() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public int getColorTabBarIndicator() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public int getMainLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    /**
     * Returns the same thumbnail title color as the main variant.
     */
    public int getSecondaryLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public int getSecondaryLatestIssuesTitleColor() {
        return mAppColorConfiguration.getSecondaryIssuesTitleColor();
    }

    public int getLatestIssueBackground() {
        // Returns 0, the same int value as Color.TRANSPARENT.
        return 0;
    }

    public int getLatestIssuesNewsTitleColor() {
        return mAppColorConfiguration.getNewsTitleColor();
    }

    public int getSpreadSelectionFrameColor() {
        return mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
    }

    public Drawable getMainLatestIssuesBackground() {
        // Two or more colors give a top-to-bottom gradient with rounded card corners, for example
        // {red, blue} shades from red at the top to blue at the bottom. Exactly one color gives a
        // plain ColorDrawable without corner rounding. An empty array gives a transparent
        // drawable.
        int[] colors = mAppColorConfiguration.getMainIssuesBackgroundGradientColorsArray();
        if(colors.length > 1) {
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
            return gd;
        } else if (colors.length > 0) {
            return new ColorDrawable(colors[0]);
        }
        return new ColorDrawable(Color.TRANSPARENT);
    }

    public Drawable getSecondaryLatestIssuesBackground() {
        return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor());
    }

    public int getMainLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getMainIssuesBackgroundColor();
    }

    public int getSecondaryLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
    }

    public boolean specialButtonIsSolid() {
        // Only the exact value Color.TRANSPARENT (0) counts as not solid; UiConfiguration uses
        // this to choose fill or border style.
        return mAppColorConfiguration.getPurchaseButtonBackgroundColor() != Color.TRANSPARENT;
    }

    public boolean normalButtonIsSolid() {
        return mAppColorConfiguration.getPrimaryButtonBackgroundColor() != Color.TRANSPARENT;
    }

    public void setButtonStyleNormal(Button button, @UiConfiguration.ButtonsStyle int buttonStyle) {
        setButtonStyle(button, buttonStyle, false);
    }

    public void setButtonSpecialStyle(Button button, @UiConfiguration.ButtonsStyle int buttonStyle) {
        setButtonStyle(button, buttonStyle, true);
    }

    private void setButtonStyle(Button button, @UiConfiguration.ButtonsStyle int buttonStyle, boolean special) {
        // The special flag selects the purchase colors, otherwise the primary ones. Border style
        // passes the tint color, which becomes the stroke. Fill style passes the background color,
        // which becomes the fill. Example: a special button in fill style gets the purchase text
        // color on a purchase-background fill.
        setButtonStyle(button
                , buttonStyle
                , special?
                        mAppColorConfiguration.getPurchaseButtonTextColor():
                        mAppColorConfiguration.getPrimaryButtonTextColor()
                , buttonStyle == UiConfiguration.BUTTON_STYLE_BORDER?
                        (special?
                                mAppColorConfiguration.getPurchaseButtonTintColor():
                                mAppColorConfiguration.getPrimaryButtonTintColor()):
                        (special?
                                mAppColorConfiguration.getPurchaseButtonBackgroundColor():
                                mAppColorConfiguration.getPrimaryButtonBackgroundColor())
        );

    }

    public void setButtonStyle(Button button, @UiConfiguration.ButtonsStyle int buttonStyle, int textColor, int tintColor) {
        final boolean withBorder = buttonStyle == UiConfiguration.BUTTON_STYLE_BORDER;
        // Border style gives a transparent fill with a stroke of the dimension width in tintColor.
        // Fill style gives a tintColor fill with a zero-width, transparent stroke. Both share the
        // same corner radius.
        Drawable drawable = createButtonBackground(
                mResources.getDimension(R.dimen.m_button_corner_radius)
                , withBorder? Color.TRANSPARENT: tintColor
                , withBorder? mResources.getDimension(R.dimen.m_button_stroke_width): 0
                , withBorder? tintColor: Color.TRANSPARENT);

        setButtonStyle(button, drawable, textColor);

        // Clearing the state list animator on API 21+ drops the default elevation and press
        // animation, so the flat drawable is shown as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setStateListAnimator(null);
        }
    }

    private static void setButtonStyle(Button button, Drawable drawable, int color) {
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { button.setBackground(drawable); }
        else { button.setBackgroundDrawable(drawable); }

        button.setTextColor(color);
        button.setTypeface(Typeface.DEFAULT);
        // A null transformation method shows the text as given, without a transformation such as
        // all caps from the theme.
        button.setTransformationMethod(null);
    }

    public void setActionBarStyle(ActionBar actionBar) {
        actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground()));

        // The arrow is tinted with the accent color using SRC_ATOP, so its shape keeps its own
        // alpha while its pixels take the accent color.
        Drawable upArrow = mResources.getDrawable(R.drawable.ic_arrow_back_black_24dp);
        if (upArrow != null) {
            upArrow.setColorFilter(getColorAccent(), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        int titleColor = getColorAccent();
        // Only the title current at call time is colored. The span covers its full length, so a
        // later setTitle on the action bar replaces it with uncolored text.
        Spannable spannable = new SpannableString(actionBar.getTitle());
        spannable.setSpan(new ForegroundColorSpan(titleColor), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(spannable);
    }

    private static Drawable createButtonBackground(float radiusPx, int fillColor, float strokeWidthPx, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadius(radiusPx);
        // The stroke width is truncated to whole pixels, for example 1.5 becomes 1.
        gradientDrawable.setStroke((int) strokeWidthPx, strokeColor);
        return gradientDrawable;
    }
}
