package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

/**
 * A configuration data object representing a push notification message topic.
 *
 * @property id The topic identifier.
 * @property name The topic name.
 * @property description The topic description that can be displayed to the user.
 * @property autoEnable If true, the topic is enabled unless the user has overridden it.
 */
data class PushNotificationTopic(
        @SerializedName("id")
        val id: String,
        @SerializedName("auto_enable")
        private val _autoEnable: Boolean? = false,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("description")
        val description: String? = null
) {
    /**
     * Gson may leave _autoEnable null, either from an explicit JSON null or by skipping the Kotlin
     * default, so a missing value reads as false.
     */
    val autoEnable: Boolean
        get() = _autoEnable ?: false
}
