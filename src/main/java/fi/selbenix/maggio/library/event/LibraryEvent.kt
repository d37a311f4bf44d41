/*
 * Models one analytics event as a fixed name plus a lazily created, mutable attribute map, built
 * either by chained withAttribute calls or by setAttribute. The companion holds the event names
 * and attribute keys as string constants and is the only way to obtain an instance, through
 * create. allAttributes returns a subset of those keys as a fresh array. Events are mutable after
 * creation, so anything that decorates them changes the same instance that the loggers later read.
 */
package fi.selbenix.maggio.library.event

import android.support.v4.util.SimpleArrayMap

/**
 * The constructor is private, so events can only be obtained through create.
 */
class LibraryEvent private constructor(val name: String) {

    /**
     * Null until the first attribute is set, so readers must handle a null map as well as an empty
     * one.
     */
    var attributes: SimpleArrayMap<String, Any?>? = null

    /**
     * Builder form that returns the same instance, for example
     * create(EVENT_OPENED_ISSUE).withAttribute(ATTRIBUTE_ISSUE_GUID,
     * guid).withAttribute(ATTRIBUTE_PAGE_NUMBER, 3).
     */
    fun withAttribute(key: String, value: Any?): LibraryEvent {
        setAttribute(key, value)
        return this
    }

    /**
     * Setting an existing key replaces its value, and null values are stored as entries rather
     * than removing the key.
     */
    fun setAttribute(key: String, value: Any?) {
        if (attributes == null) {
            // Starts with capacity 1 because most events carry few attributes; the map grows as
            // needed.
            attributes = SimpleArrayMap(1)
        }

        attributes?.put(key, value)
    }

    companion object {
        /**
         * Event names are human-readable strings. Each one becomes the name of the created event.
         */
        const val EVENT_DID_START_SESSION = "Did start session"
        const val EVENT_DID_RESUME_SESSION = "Did resume session"
        const val EVENT_DID_END_SESSION = "Did end session"
        const val EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation"
        const val EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page"
        const val EVENT_DID_OPEN_TOC_LIST = "Did open TOC list"
        const val EVENT_OPENED_ISSUE = "Opened issue"
        const val EVENT_DOWNLOAD_BEGAN = "Download began"
        const val EVENT_STOPPED_DOWNLOAD = "Stopped download"
        const val EVENT_DOWNLOADED_ISSUE_READY_TO_READ = "Downloaded issue ready to read"
        const val EVENT_DID_DELETE_ISSUE_DIR = "Did delete issue dir"
        const val EVENT_DID_OPEN_PAGE_THROUGH_PUSH = "Did open page through push"
        const val EVENT_TAPPED_ISSUE_IN_GRID = "Tapped Issue in grid"
        const val EVENT_DID_OPEN_LINK = "Page did open link"
        /**
         * This name and the next one differ only in whether consent was given.
         */
        const val EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_ALLOW =
                "Did dismiss privacy policy consent dialog with consent"
        const val EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_DISALLOW =
                "Did dismiss privacy policy consent dialog without consent"
        const val EVENT_REGISTRATION = "Registration request started"
        const val EVENT_SIGN_IN_SUCCESSFUL = "Sign in successful"
        const val EVENT_FORGOT_PASSWORD = "Forgot password request started"

        const val EVENT_DOWNLOAD_FAILED = "Download failed"
        const val EVENT_DOWNLOAD_COMPLETED = "Download completed"
        const val EVENT_PROCESSING_COMPLETED = "Processing completed"

        //Purchase Flow
        const val EVENT_PURCHASE_SUCCESSFUL = "Purchase Successful"
        /**
         * Purchase and restore events follow, with EVENT_PURCHASE_SUCCESSFUL declared just above.
         */
        const val EVENT_PURCHASE_CANCELLED = "Purchase Cancelled"
        const val EVENT_PURCHASE_FAILED = "Purchase Failed"
        const val EVENT_RESTORE_COMPLETED = "Restore Completed"
        const val EVENT_RESTORE_FAILED = "Restore Failed"
        const val EVENT_PURCHASE_BEGAN = "IAP Purchase Began"
        const val EVENT_PURCHASE_OPTIONS_VIEW_DISPLAYED = "Purchase Options View Displayed"
        const val EVENT_PURCHASE_OPTIONS_VIEW_DISMISSED = "Purchase Options View Dismissed"
        const val EVENT_RESTORE_BEGAN = "Restore Began"
        const val EVENT_ARTICLE_SWIPER_DID_NAVIGATE_TO_PAGE = "Articles swiper did navigate to page"

        /**
         * Attribute keys start here. Each value is the key string stored in the attributes map.
         */
        const val ATTRIBUTE_USER_IS_SIGNED_IN = "UserIsSignedIn"

        const val ATTRIBUTE_OS_VERSION = "OSVersion"
        const val ATTRIBUTE_REACHABILITY_TYPE = "ReachabilityType"
        const val ATTRIBUTE_ADVERTISING_IDENTIFIER = "AdvertisingIdentifier"
        const val ATTRIBUTE_ADVERTISING_TRACKING_ENABLED = "AdvertisingTrackingEnabled"
        const val ATTRIBUTE_APP_VERSION = "Version"
        const val ATTRIBUTE_APP_NAME = "AppName"
        const val ATTRIBUTE_BUNDLE_ID = "BundleID"
        const val ATTRIBUTE_USER_AGENT = "UserAgent"
        const val ATTRIBUTE_FIREBASE_INSTANCE_ID = "FirebaseInstanceId"
        const val ATTRIBUTE_DEVICE_IDENTIFIER = "RichieDeviceIdentifier"
        const val ATTRIBUTE_URL = "URL"
        const val ATTRIBUTE_RECEIPT = "Receipt"

        /**
         * Two spellings of the external user ID key exist, the legacy one containing a dot, and
         * allAttributes lists both.
         */
        const val ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY =
                "Publisher.ExternalUserId"
        const val ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID =
                "PublisherExternalUserId"
        /**
         * This key is absent from allAttributes.
         */
        const val ATTRIBUTE_PREVIOUS_ANALYTICS_DATA = "previous_analytics_data"

        // Purchase flow specific
        const val ATTRIBUTE_ORDER_IDENTIFIER = "OrderIdentifier"
        /**
         * ATTRIBUTE_ORDER_IDENTIFIER, declared above, and ATTRIBUTE_PURCHASE_TOKEN are absent from
         * allAttributes, while the other purchase keys are listed.
         */
        const val ATTRIBUTE_ACCESS_LEVEL = "AccessLevel"
        const val ATTRIBUTE_PURCHASE_TYPE = "PurchaseType"
        const val ATTRIBUTE_PRODUCT_NAME = "ProductName"
        const val ATTRIBUTE_CURRENCY = "Currency"
        const val ATTRIBUTE_PRICE_GROSS = "PriceGross"
        const val ATTRIBUTE_ALL_ACCESS_SOURCE = "AllAccessEntitlementSource"
        const val ATTRIBUTE_PURCHASE_TOKEN = "PurchaseToken"

        const val ATTRIBUTE_ISSUE_GUID = "IssueGuid"
        const val ATTRIBUTE_ISSUE_PAGE_GUID = "IssuePageGuid"
        const val ATTRIBUTE_PRODUCT_CATEGORY = "ProductCategory"
        const val ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber"
        const val ATTRIBUTE_ISSUE_NAME = "IssueName"
        const val ATTRIBUTE_PRODUCT_TAG = "ProductTag"
        const val ATTRIBUTE_USER_NAME = "Username"
        const val ATTRIBUTE_IS_ANDROID = "IsAndroid"

        // Page specific
        const val ATTRIBUTE_ORIENTATION = "Orientation"
        /**
         * This key is absent from allAttributes, while the other page keys are listed.
         */
        const val ATTRIBUTE_PAGE_ANALYTICS_ID = "PageAnalyticsID"
        const val ATTRIBUTE_PAGE_TITLE = "IssuePageTitle"
        const val ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory"
        const val ATTRIBUTE_TIMESTAMP = "Timestamp"
        const val ATTRIBUTE_TIMESTAMP_WITH_TZ = "TimestampTZ"
        const val ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration"

        // Article specific
        const val ATTRIBUTE_ARTICLE_CATEGORY = "ArticleCategory"
        const val ATTRIBUTE_ARTICLE_ID = "ArticleID"
        const val ATTRIBUTE_ARTICLE_TITLE = "ArticleTitle"
        const val ATTRIBUTE_ARTICLE_URL = "ArticleURL"
        const val ATTRIBUTE_ARTICLE_PATH = "ArticlePath"

        // Analytics IDs
        const val ATTRIBUTE_ANALYTICS_SESSION_ID = "SessionId"
        /**
         * None of the session, event or screen ID keys appear in allAttributes.
         */
        const val ATTRIBUTE_ANALYTICS_EVENT_ID = "EventId"
        const val ATTRIBUTE_ANALYTICS_SCREEN_ID = "ScreenId"

        /**
         * Uses a KEY prefix instead of ATTRIBUTE and is absent from allAttributes.
         */
        const val KEY_DURATION = "Duration"

        @JvmStatic
        fun create(name: String): LibraryEvent {
            return LibraryEvent(name)
        }

        /**
         * The getter builds a new array of 37 entries on every access, so callers may modify the
         * result freely. A newly added key constant does not appear here unless it is also added
         * to the list.
         */
        @JvmStatic
        val allAttributes: Array<String>
            get() = arrayOf(
                ATTRIBUTE_PAGE_NUMBER,
                ATTRIBUTE_ORIENTATION,
                ATTRIBUTE_REACHABILITY_TYPE,
                ATTRIBUTE_ADVERTISING_IDENTIFIER,
                ATTRIBUTE_ADVERTISING_TRACKING_ENABLED,
                ATTRIBUTE_PRODUCT_TAG,
                ATTRIBUTE_ISSUE_NAME,
                ATTRIBUTE_PRODUCT_NAME,
                ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY,
                ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID,
                ATTRIBUTE_ISSUE_NAME,
                ATTRIBUTE_PRODUCT_NAME,
                ATTRIBUTE_PAGE_TITLE,
                ATTRIBUTE_PAGE_CATEGORY,
                ATTRIBUTE_TIMESTAMP,
                ATTRIBUTE_TIMESTAMP_WITH_TZ,
                ATTRIBUTE_OS_VERSION,
                ATTRIBUTE_PAGE_VIEW_DURATION,
                ATTRIBUTE_USER_IS_SIGNED_IN,
                ATTRIBUTE_USER_AGENT,
                ATTRIBUTE_PRODUCT_CATEGORY,
                ATTRIBUTE_ARTICLE_CATEGORY,
                ATTRIBUTE_ARTICLE_ID,
                ATTRIBUTE_ARTICLE_TITLE,
                ATTRIBUTE_ARTICLE_URL,
                ATTRIBUTE_ARTICLE_PATH,
                ATTRIBUTE_ISSUE_GUID,
                ATTRIBUTE_ISSUE_PAGE_GUID,
                ATTRIBUTE_USER_NAME,
                ATTRIBUTE_FIREBASE_INSTANCE_ID,
                ATTRIBUTE_DEVICE_IDENTIFIER,
                ATTRIBUTE_URL,
                ATTRIBUTE_ACCESS_LEVEL,
                ATTRIBUTE_ALL_ACCESS_SOURCE,
                ATTRIBUTE_PRICE_GROSS,
                ATTRIBUTE_PURCHASE_TYPE,
                ATTRIBUTE_CURRENCY
            )
    }

    /**
     * The leading empty string makes the whole expression string concatenation. A sample result is
     * LibraryEvent{name='Opened issue', attributes={IssueGuid=abc}}, or attributes=null when no
     * attribute was ever set.
     */
    override fun toString(): String {
        return "" +
                "LibraryEvent{" +
                "name='" + name + '\''.toString() +
                ", attributes=" + attributes +
                '}'.toString()
    }
}
