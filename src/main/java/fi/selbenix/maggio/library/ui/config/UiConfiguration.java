/*
 * Bundles shared UI settings: the context and its resources, the color configuration and the app
 * UI configuration. It defines the two button styles as int constants, which the ButtonsStyle
 * IntDef checks at source level. It chooses a button's style from whether that button's configured
 * background color is transparent. It also converts the tab bar indicator height from dp to pixels
 * using the stored context.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IntDef;

import fi.selbenix.richiekit.Helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UiConfiguration {

    /**
     * Source retention limits the IntDef to lint-time checks; the annotation is not kept in class
     * files.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL})
    public @interface ButtonsStyle{}

    public static final int BUTTON_STYLE_BORDER = 0;
    public static final int BUTTON_STYLE_FILL = 1;

    private final Context mContext;
    private final Resources mResources;
    private final ColorConfiguration mColorConfiguration;
    private final AppUiConfiguration mAppUiConfiguration;

    public UiConfiguration(Context context, ColorConfiguration colorConfiguration, AppUiConfiguration appUiConfiguration) {
        mContext = context;
        mResources = context.getResources();
        mColorConfiguration = colorConfiguration;
        mAppUiConfiguration = appUiConfiguration;
    }

    public float getTabBarSelectedIndicatorHeight() {
        // The app configuration gives the height in dp; Helpers converts it to pixels for the
        // stored context.
        return Helpers.convertDpToPixels(mContext, mAppUiConfiguration.getTabBarSelectedIndicatorHeightDP());
    }

    public AppUiConfiguration getAppUiConfiguration() {
        return mAppUiConfiguration;
    }

    /**
     * Special buttons are judged by the purchase button background and normal buttons by the
     * primary one. A non-transparent background gives FILL and a transparent one gives BORDER, and
     * ColorConfiguration.setButtonStyle then draws it as a fill or as a stroke.
     */
    public int getButtonStyle(boolean special) {
        if(special) {
            return mColorConfiguration.specialButtonIsSolid()?
                    UiConfiguration.BUTTON_STYLE_FILL:
                    UiConfiguration.BUTTON_STYLE_BORDER;
        } else {
            return mColorConfiguration.normalButtonIsSolid() ?
                    UiConfiguration.BUTTON_STYLE_FILL :
                    UiConfiguration.BUTTON_STYLE_BORDER;
        }
    }

    public ColorConfiguration getColorsConfiguration() {
        return mColorConfiguration;
    }
}
