package fi.selbenix.maggio.reader.model;

import android.content.Context;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for building a list of image variant names (e.g. "android_webp_720") in the preferred order
 * used by the app.
 */
public class VariantConfigurator {

    /**
     * The pixel width and height of one variant, used to match it against the portrait screen
     * size.
     */
    static class VariantConfig {

        final String name;
        final int width;
        final int height;

        VariantConfig( int w, int h, String name ) {
            width = w;
            height = h;
            this.name = name;
        }

    }

    private VariantConfigurator() {
        // static utility class
    }

    /**
     * Builds the prioritized list of the image variant names supported by Maggio Reader
     * according to the prioritization logic.
     */
    public static String[] buildPrioritizedSupportedVariantsList( Context context ) {
        WindowManager windowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
        DisplayResolution displayResolution = new DisplayResolution( windowManager.getDefaultDisplay(), context );
        // Whether the native libraries load decides whether the m2017 variant is offered.
        boolean isLibdictObjcAvailable = IssueRenderingLifecycle.loadNativeLibraries();
        return buildPrioritizedSupportedVariantsList(
                displayResolution.portraitScreenWidth,
                displayResolution.portraitScreenHeight,
                isLibdictObjcAvailable
        );
    }

    /**
     * Builds the prioritized list of the image variant names supported by Maggio Reader
     * according to the prioritization logic with provided screen size and preference for M2017.
     */
    static String[] buildPrioritizedSupportedVariantsList( int screenWidth, int screenHeight, boolean isLibdictObjcAvailable ) {
        return getVariantNamesFromConfigs( buildVariantList(
                screenWidth,
                screenHeight,
                getDefaultVariantConfigs( isLibdictObjcAvailable )
        ) );
    }

    private static String[] getVariantNamesFromConfigs( List<VariantConfig> variantConfigs ) {
        int listSize = variantConfigs.size();
        String[] variantNames = new String[listSize];

        for ( int i = 0; i < listSize; i++ ) {
            variantNames[i] = variantConfigs.get( i ).name;
        }

        return variantNames;
    }

    /**
     * Re-orders the variant list to start with the most preferred variant (the primary variant).
     * The "m2017" variant, when present, is kept first. The primary variant is followed by the
     * variants after it in the base list, and then by the variants before it in reverse order.
     */
    private static List<VariantConfig> buildVariantList( int screenWidth, int screenHeight, List<VariantConfig> baseVariants ) {
        List<VariantConfig> buildVariantList = new ArrayList<>();

        // The m2017 variant is recognized only at index 0. It stays first, and the rest are
        // ordered without it on a copy, so the caller's list is left unchanged.
        if ( baseVariants.get( 0 ).name.equals( "m2017" ) ) {
            buildVariantList.add( baseVariants.get( 0 ) );
            baseVariants = new ArrayList<>( baseVariants );
            baseVariants.remove( 0 );
        }

        int primaryVariantIndex = getPrimaryVariantIndex( screenWidth, screenHeight, baseVariants );

        // This happens when every variant is at least as large as the screen in both dimensions
        // without an exact match. A 400x600 screen gets 480 first.
        if ( primaryVariantIndex == -1 ) {
            // no primary variant found; use all variants from the smallest up
            Collections.reverse( baseVariants );
            buildVariantList.addAll( baseVariants );
            return buildVariantList;
        }

        // Worked example, 720x1280 screen without m2017: the primary variant is 1080, giving 1080,
        // 800, 720, 600, 540, 480, 1200, 1600.
        buildVariantList.addAll( baseVariants.subList( primaryVariantIndex, baseVariants.size() ) );

        if ( primaryVariantIndex > 0 ) {
            List<VariantConfig> smallerVariants = baseVariants.subList( 0, primaryVariantIndex );
            // Reversing the sublist view reorders baseVariants in place. The elements from the
            // primary index on were already copied, so they are unaffected.
            Collections.reverse( smallerVariants );
            buildVariantList.addAll( smallerVariants );
        }

        return buildVariantList;
    }

    /**
     * Returns the first variant that matches the screen exactly, reaches it in only one dimension,
     * or is smaller in both. The result is then stepped one larger, or -1 when nothing matches.
     */
    private static int getPrimaryVariantIndex( int screenWidth, int screenHeight, List<VariantConfig> baseList ) {
        int indexForPrimary = -1;
        int baseListSize = baseList.size();
        for ( int i = 0; i < baseListSize; i++ ) {
            VariantConfig variantConfig = baseList.get( i );
            boolean isExactAspectRatioMatch = variantConfig.width == screenWidth && variantConfig.height == screenHeight;
            // True when the variant reaches the screen size in exactly one of the two dimensions.
            boolean areOnNeitherSideOfAnAspectRatioMatch = ( variantConfig.width >= screenWidth ) ^ ( variantConfig.height >= screenHeight );
            boolean areSmallerThanTheTarget = variantConfig.width < screenWidth && variantConfig.height < screenHeight;

            if ( isExactAspectRatioMatch || areOnNeitherSideOfAnAspectRatioMatch || areSmallerThanTheTarget ) {
                // step back to the previous, larger variant when this one is smaller in both dimensions
                indexForPrimary = areSmallerThanTheTarget && i > 0 ? i - 1 : i;
                break;
            }
        }
        // One more step toward larger variants. For a 720x1280 screen, the 800 variant matches at
        // index 3, and index 2 (1080) is returned.
        return indexForPrimary > 0 ? indexForPrimary - 1 : indexForPrimary;
    }

    private static List<VariantConfig> getDefaultVariantConfigs( boolean isLibdictObjcAvailable ) {
        List<VariantConfig> variantConfigs = new ArrayList<>();
        if ( isM2017Eligible( isLibdictObjcAvailable ) ) {
            // Must be added first, because buildVariantList looks for m2017 only at index 0.
            variantConfigs.add( new VariantConfig( 1536, 2048, "m2017" ) );
        }
        // Listed from largest to smallest; the ordering logic depends on this descending order.
        variantConfigs.add( new VariantConfig( 1600, 2390, "android_webp_1600" ) );
        variantConfigs.add( new VariantConfig( 1200, 1654, "android_webp_1200" ) );
        variantConfigs.add( new VariantConfig( 1080, 1665, "android_webp_1080" ) );
        variantConfigs.add( new VariantConfig( 800, 1147, "android_webp_800" ) );
        variantConfigs.add( new VariantConfig( 720, 1110, "android_webp_720" ) );
        variantConfigs.add( new VariantConfig( 600, 891, "android_webp_600" ) );
        variantConfigs.add( new VariantConfig( 540, 832, "android_webp_540" ) );
        variantConfigs.add( new VariantConfig( 480, 672, "android_webp_480" ) );

        return variantConfigs;
    }

    // Decides if M2017 support is possible for the current device
    private static boolean isM2017Eligible( boolean isLibdictObjcAvailable ) {
        // Requires both a maximum bitmap size of at least 4096 and loaded native libraries.
        return MaggioGlobals.CANVAS.getMaxBitmapSize() >= 4096 && isLibdictObjcAvailable;
    }

}
