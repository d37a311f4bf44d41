/*
 * Connects the push notification settings screen to the stored settings, the notification
 * configuration and the notifications manager. viewModel() combines the stored master switch and
 * per-topic flags with the configured topics. The one listener receives a freshly built view model
 * when it is attached and after each change. Each setter first logs analytics, then writes the
 * setting, asks the manager to update its registration, and finally republishes the view model, so
 * the listener sees the value just stored.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationSettingsInteractor(
    private val notificationsManager: NotificationsManager,
    private val pushSettings: PushNotificationSettings,
    private val pushNotificationConfig: PushNotificationsConfiguration
) {
    data class ViewModel(
        val masterSwitchOn: Boolean,
        val topicsDescription: String,
        val topics: List<Topic>
    )

    data class Topic(
        val id: String,
        val name: String,
        val description: String?,
        val checked: Boolean,
        val enabled: Boolean
    )

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    /**
     * Only one listener is held: adding another replaces the previous one, and updates are dropped
     * while none is set.
     */
    private var listener: Listener? = null

    fun addListener(listener: Listener) {
        this.listener = listener
        // Sends the current state right away, so the screen does not wait for a change to show
        // anything.
        postViewModelUpdate()
    }

    fun viewModel(): ViewModel {
        val masterSwitchOn = pushSettings.areUserVisiblePushNotificationsEnabled
        val topicsDescription = pushNotificationConfig.topicsDescription
        // Topics with a null or empty name are left out, which is why the non-null assertion on
        // name below cannot fail.
        val topics = pushNotificationConfig.topics.filter {
            !(it.name.isNullOrEmpty())
        }.map {
            // A topic keeps its own checked flag while the master switch is off but is shown as
            // disabled, so turning the switch back on restores the earlier topic choices.
            Topic(
                id = it.id,
                name = it.name!!,
                description = it.description,
                checked = pushSettings.isTopicEnabled(it.id),
                enabled = masterSwitchOn
            )
        }
        return ViewModel(
            masterSwitchOn,
            topicsDescription,
            topics
        )
    }

    fun setMasterSwitchEnabled(enabled: Boolean) {
        onMasterSwitchChange(enabled)
        pushSettings.areUserVisiblePushNotificationsEnabled = enabled
        updateRegistration()
        postViewModelUpdate()
    }

    fun setTopicEnabled(identifier: String, enabled: Boolean) {
        onTopicDidChangeSelection(identifier, enabled)
        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }

    private fun postViewModelUpdate() {
        listener?.let { listener ->
            listener.onViewModelUpdate(viewModel())
        }
    }
}
