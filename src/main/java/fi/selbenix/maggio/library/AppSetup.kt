/*
 * Performs the one-time process setup that the rest of the library relies on, all inside the
 * constructor and in a fixed order. The user profile comes first because the push config provider
 * and the library sync are built from it, and a null profile aborts startup with an exception.
 * Kovenant is started early, before the notification, sync, crash reporting, native rendering, log
 * level and locale steps run. Callers read userProfile and notificationsManager once construction
 * has finished.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.text.TextUtils

import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.LibrarySyncHolder
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.setExternalSettings
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.richiekit.Assertions
import fi.selbenix.richiekit.Log

import java.util.Locale

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant

internal class AppSetup(private val application: Application) {

    val userProfile: UserProfile
    val notificationsManager: NotificationsManager

    init {
        userProfile = UserProfile.newInstance(application) ?: throw IllegalStateException("could not create user profile")
        configureKovenant()

        setExternalSettings()

        PushNotificationConfigProviderHolder.pushNotificationConfigProvider =
                PushNotificationConfigProvider(userProfile)
        NotificationsManagerHolder.configure(application, application)
        notificationsManager = NotificationsManagerHolder.notificationsManager

        LibrarySyncHolder.configure(application, userProfile)

        setUpCrashReporting()
        IssueRenderingLifecycle.loadNativeLibraries()

        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.INSTANCE.setAssertDebugMode()

        LocaleContextHolder.INSTANCE.configure(application, getPreferredLocale())
    }

    private fun configureKovenant() {
        startKovenant()
        Kovenant.context {
            // Log instead of failing when a promise is completed more than once
            multipleCompletion = { value, reject ->
                Log.warn("Tried resolving with $reject, but is $value")
            }
        }
    }

    /**
     * Applies the configured locale name only when it is non-empty and listed in the accepted
     * locales array; for example, a preferred name of fi with accepted fi and sv yields
     * Locale("fi"), while a list holding only sv returns null and leaves the default untouched.
     */
    private fun getPreferredLocale(): Locale? {
        val preferredLocaleName = application.getString(R.string.m_config_preferred_locale)
        if (TextUtils.isEmpty(preferredLocaleName)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        val acceptedLanguages = application.resources.getStringArray(R.array.m_config_accepted_locales)
        if (!acceptedLanguages.contains(preferredLocaleName)) {
            Log.warn("Locale '${preferredLocaleName}' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $preferredLocaleName")
        val preferredLocale = Locale(preferredLocaleName)
        // Changes the process-wide default locale as a side effect, before the locale context is
        // configured with the same value.
        Locale.setDefault(preferredLocale)
        return preferredLocale
    }

    private fun setUpCrashReporting() {
        Librarian.setUpCrashReportSystem(application)
        Assertions.setAssertionCallback { exception ->
            Librarian.reportException("Assertion failure", exception)
        }
    }

}
