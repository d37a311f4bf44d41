/*
 * Gives the HTTP user agent string for the given context.
 */
package fi.selbenix.ads.interfaces;

import android.content.Context;

public interface IUserAgent {
    String getUserAgent(Context context);
}
