/*
 * Shows the push notification settings screen. onCreate builds a
 * PushNotificationSettingsInteractor from the notifications manager, a PushNotificationSettings
 * and the config, and registers the fragment as its listener. onCreateView inflates the layout and
 * wires the master switch, the close button and dismissal on taps outside the overlay. onStart,
 * and each onViewModelUpdate, redraw the switch, the description and the topic list from a
 * ViewModel. Switch changes are passed back to the interactor.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.util.LocaleContextHolder

/**
 * Implements the native push notification settings UI.
 */
class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {
    /**
     * Adds nothing to the base holder, so each bind looks up the row's views again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    private lateinit var interactor: PushNotificationSettingsInteractor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any missing dependency makes onCreate return early and leaves interactor uninitialized,
        // which onStart checks with isInitialized.
        val context = context ?: return
        val notificationsManager = NotificationsManagerHolder.notificationsManager
        val userProfile = UserProfile.newInstance(context) ?: return
        val pushNotificationConfig = PushNotificationConfigProviderHolder.pushNotificationConfigProvider.pushNotificationConfig ?: return

        interactor = PushNotificationSettingsInteractor(notificationsManager, PushNotificationSettings(userProfile, pushNotificationConfig), pushNotificationConfig)
        interactor.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)

        val overlayArea = view.findViewById<View>(R.id.push_notifications_ui_container) ?: return null
        val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return null

        // Turns off vertical scrolling in the topic list's layout manager, so the list itself does
        // not scroll.
        topicsList.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        // CompoundButton also calls this listener when updateViews changes isChecked in code, so
        // drawing a model can call setMasterSwitchEnabled.
        view.findViewById<Switch>(R.id.push_notifications_ui_master_switch)!!.setOnCheckedChangeListener { _, isChecked ->
            interactor.setMasterSwitchEnabled(isChecked)
        }

        setupBackgroundTapDismiss(view, overlayArea)
        setupCloseButton(view)
        localizeViews(view)

        return view
    }

    private fun setupCloseButton(view: View) {
        view.findViewById<Button>(R.id.m_push_notification_settings_close_button)!!.setOnClickListener {
            dismissFragment()
        }
    }

    override fun onStart() {
        super.onStart()

        if (!::interactor.isInitialized) return
        updateViews(interactor.viewModel())
    }

    private fun localizeViews(view: View) {
        val localeContext = LocaleContextHolder.INSTANCE.localeContext
        val masterSwitch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch)!!
        masterSwitch.text = localeContext.getString(R.string.ui_enable_push_notifications)
    }

    private fun setupBackgroundTapDismiss(view: View, overlayArea: View) {
        // On ACTION_UP outside overlayArea the fragment closes. Returning false leaves the event
        // unconsumed.
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP && !overlayArea.containsEvent(event)) {
                dismissFragment()
            }
            false
        }
    }

    private fun dismissFragment() {
        // Does nothing when the fragment has no fragment manager.
        val fragmentManager = fragmentManager ?: return
        FragmentPresenter.closeFragment(fragmentManager, this)
    }

    /**
     * Builds a new adapter on each call, so every model update rebinds all topic rows.
     */
    private fun updateViews(model: PushNotificationSettingsInteractor.ViewModel) {
        val view = view ?: return
        val masterSwitch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch) ?: return
        val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return

        masterSwitch.isChecked = model.masterSwitchOn

        val topicsDescription = view.findViewById<TextView>(R.id.push_notifications_ui_topics_description)!!
        topicsDescription.text = model.topicsDescription

        // The master switch and description are already set by this point, so an early return here
        // only leaves the topic list as it was.
        val layoutInflater = this.layoutInflater ?: return

        val pushNotificationSettingsListAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView = layoutInflater.inflate(R.layout.m_push_notification_topic_setting, parent, false)
                return ViewHolder(itemView)
            }

            override fun getItemCount(): Int {
                return model.topics.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
                val view = holder.itemView
                // Rows missing either view are left unbound.
                val topicSwitch = view.findViewById<Switch>(R.id.push_notification_topic_switch) ?: return
                val topicDescription = view.findViewById<TextView>(R.id.push_notification_topic_description) ?: return

                val topic = model.topics[i]
                topicSwitch.text = topic.name
                // enabled decides whether the switch can be toggled and checked decides its state;
                // the two come from separate model fields.
                topicSwitch.isEnabled = topic.enabled
                topicSwitch.isChecked = topic.checked
                topicDescription.text = topic.description

                // Each bind sets a listener for this row's topic id. It replaces the one from the
                // holder's earlier bind.
                topicSwitch.setOnCheckedChangeListener { _, isChecked ->
                    interactor.setTopicEnabled(topic.id, isChecked)
                }
            }
        }

        topicsList.adapter = pushNotificationSettingsListAdapter
    }

    override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        updateViews(viewModel)
    }

    companion object {

        /**
         * The arguments bundle is left empty.
         */
        fun newInstance(): Fragment {
            val args = Bundle()
            val fragment = PushNotificationSettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
