package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

/**
 * A configuration data object for push notifications.
 *
 * @property appId The push application identifier.
 * @property registrationUrl The API endpoint url used to register the device to the push server.
 * @property acknowledgementUrl The url for sending acknowledgements to the push server.
 * @property topicsDescription The main topics description to appear above topic listing when shown to the user.
 * @property topics The push notification topics.
 */
class PushNotificationsConfiguration(@SerializedName("push_app_id") val appId: String,
                                     @SerializedName("registration_url") val registrationUrl: String,
                                     @SerializedName("acknowledgement_url") val acknowledgementUrl: String,
                                     @SerializedName("topics_description") val topicsDescription: String,
                                     @SerializedName("topics") val topics: Array<PushNotificationTopic>)
