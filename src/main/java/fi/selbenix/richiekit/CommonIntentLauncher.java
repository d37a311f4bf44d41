/*
 * Static helpers for opening URLs and intents. URLs pass through the optional analytics decorator
 * first, then open in a Custom Tab or, via launchIntent, an external browser. The Custom Tab
 * toolbar color is set once through configureCommonIntentLauncher and shared by all later calls.
 */
package fi.selbenix.richiekit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

public class CommonIntentLauncher {

  /**
   * Zero means no color was set, so a tint of 0 cannot be applied.
   */
  private static int customTabsTintColor = 0;

  private CommonIntentLauncher() { }

  public static void configureCommonIntentLauncher(int customTabsTintColor) {
    CommonIntentLauncher.customTabsTintColor = customTabsTintColor;
  }

  public static void openUrl(String url, Context context) {
    Log.debug(url);
    UrlAnalyticsDecorator urlAnalyticsDecorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
    url = urlAnalyticsDecorator != null ? urlAnalyticsDecorator.decorateUrl(url) : url;

    CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder();
    if (customTabsTintColor != 0) {
      customTabsIntentBuilder.setToolbarColor(customTabsTintColor);
    }
    CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
    customTabsIntent.intent.setData(Uri.parse(url));
    ContextCompat.startActivity(context, customTabsIntent.intent, customTabsIntent.startAnimationBundle);
  }

  public static void openUrlInExternalBrowser(String url, Context context) {
    UrlAnalyticsDecorator urlAnalyticsDecorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
    url = urlAnalyticsDecorator != null ? urlAnalyticsDecorator.decorateUrl(url) : url;

    launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
  }

  public static void launchIntent(Intent intent, Context context) {
    try {
      // If no activity can handle the intent, nothing happens and nothing is logged.
      if (intent.resolveActivity(context.getPackageManager()) != null) {
        context.startActivity(intent);
      }
    } catch (Exception e) {
      Log.error(e);
    }
  }
}
