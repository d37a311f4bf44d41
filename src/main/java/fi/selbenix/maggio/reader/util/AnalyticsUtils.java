/*
 * Maps the issue orientation enum to lowercase analytics labels, and derives an orientation from
 * the display's pixel size.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Point;
import android.view.Display;

import fi.selbenix.maggio.reader.model.Issue;

public class AnalyticsUtils {

    public static String getAnalyticsOrientation(Issue.Orientation orientation) {
        if (orientation == Issue.Orientation.PORTRAIT) {
            return "portrait";
        } else if (orientation == Issue.Orientation.LANDSCAPE) {
            return "landscape";
        } else {
            // Any value other than PORTRAIT or LANDSCAPE, null included, is reported as "unknown".
            return "unknown";
        }
    }

    public static Issue.Orientation getOrientationFromResolution(Display display) {
        Point ret = new Point();
        display.getSize(ret);
        // A display wider than it is tall counts as landscape, so 1920x1080 gives LANDSCAPE.
        if (ret.x > ret.y) {
            return Issue.Orientation.LANDSCAPE;
        } else if (ret.x < ret.y) {
            return Issue.Orientation.PORTRAIT;
        } else {
            // A square display matches neither case.
            return Issue.Orientation.INVALID;
        }
    }

}
