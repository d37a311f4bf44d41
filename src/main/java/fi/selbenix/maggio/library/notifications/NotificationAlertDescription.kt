/*
 * Reads an alert's title, body and publisher item id from a push data map and derives a
 * notification id from them. The constructor is private. create wraps it, so a map with neither
 * title nor body gives null and a logged error instead of an exception. The companion's dataKeys
 * are the keys the forwarder and the type holder test to recognise an alert.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.richiekit.Log

internal class NotificationAlertDescription private constructor(data: Map<String, String>) {

    val title: String?
    val body: String?
    val publisherItemId: String?

    init {
        title = data[KEY_TITLE]
        body = data[KEY_BODY]
        publisherItemId = data[KEY_PUBLISHER_ITEM_ID]
        // Throws IllegalStateException, which create catches.
        check(title != null || body != null)
    }

    fun getNotificationIdentifier(): Int {
        return when {
            // Alerts for the same item id get the same id, so a newer one replaces the shown one.
            // Failing an item id, the title hash is used. A body-only alert always gets 0.
            publisherItemId != null -> publisherItemId.hashCode()
            title != null -> title.hashCode()
            else -> 0
        }
    }

    companion object : PushNotificationDataHandlerDataKeyProvider {

        override val dataKeys: Array<String> = arrayOf(KEY_TITLE, KEY_BODY, KEY_PUBLISHER_ITEM_ID)

        fun create(data: Map<String, String>): NotificationAlertDescription? {
            var notificationAlertDescription: NotificationAlertDescription? = null
            try {
                notificationAlertDescription = NotificationAlertDescription(data)
            } catch (e : Exception) {
                Log.error(e)
            }
            return notificationAlertDescription
        }
    }

}

private const val KEY_TITLE = "title"
private const val KEY_BODY = "body"
/**
 * The hyphenated data key differs from the underscored intent extra key in
 * NotificationAlertPresenter.
 */
private const val KEY_PUBLISHER_ITEM_ID = "publisher-item-id"
