/*
 * Holds the push config provider that AppSetup assigns; reading it earlier throws.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider

object PushNotificationConfigProviderHolder {
    lateinit var pushNotificationConfigProvider: IPushNotificationConfigProvider
}
