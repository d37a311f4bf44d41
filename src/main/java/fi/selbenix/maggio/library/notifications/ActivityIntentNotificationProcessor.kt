/*
 * Routes an Activity Intent that may come from a push notification. When the extras hold a
 * "publisher_item_id" (the extra NotificationAlertPresenter puts on its launch intent), the
 * processor looks up the article through the push article provider. It then builds a NewsAccess
 * for the returned client configuration and refreshes it. After the refresh completes, it opens
 * NewsArticleActivity tagged with the push-notification navigation source. Any other extras go to
 * the optional NotificationsManager, and an intent without extras is ignored.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.richiekit.Log

class ActivityIntentNotificationProcessor(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val notificationsManager: NotificationsManager?,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val signInCallbacks: SignInCallbacks,
    private val activity: Activity,
    private val newsAccessProvider: (NewsFeedClientConfiguration) -> NewsAccess) {

    /**
     * Read once when the processor is built, so a paywall set in the holder later is not seen by
     * this instance.
     */
    private val paywall: NewsPaywall? = NewsPaywallHolder.paywall

    fun checkForNotificationData(intent: Intent) {
        val extras = intent.extras
        if (extras == null) {
            return
        }
        if (extras.getString("publisher_item_id") != null) {
            newsArticleProvider.findArticleForPublisherItemId(extras.getString("publisher_item_id")!!,
                callback = { publisherItemArticle, clientConfiguration ->
                    val newsAccess = newsAccessProvider(clientConfiguration)
                    newsAccess.refresh(completion = {
                        if (publisherItemArticle == null || clientConfiguration == null) {
                            // The nulls are checked only after the refresh finishes, so a failed
                            // lookup still refreshes news access and then ends with this warning
                            // and no screen.
                            Log.warn("Did not get required information for showing article.")
                            return@refresh
                        }
                        NewsArticleActivity.startActivity(activity, newsAccess, userProfile, clientConfiguration,
                            localeContext, signInCallbacks,
                            PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION,
                            publisherItemArticle, paywall)
                    })
                })
        } else {
            // Without a manager, extras that lack an article id are dropped.
            notificationsManager?.processMessage(extras)
        }
    }

}
