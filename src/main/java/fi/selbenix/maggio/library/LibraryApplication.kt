/*
 * Serves as the application entry point. It builds AppSetup and then either marks the SD card
 * missing, leaving no standalone app and the state at SD_CARD_MISSING, or creates the standalone
 * app from the setup's profile and notifications manager, which moves the state to WAITING.
 */
package fi.selbenix.maggio.library

import android.support.multidex.MultiDexApplication

import fi.selbenix.maggio.library.util.DataStorage

internal class LibraryApplication : MultiDexApplication() {

    private val maggioStandalone = MaggioStandalone

    override fun onCreate() {
        super.onCreate()

        val appSetup = AppSetup(this)

        val userProfile = appSetup.userProfile

        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(userProfile, this)) {
            maggioStandalone.setSdCardMissing()
            return
        }

        createStandaloneApp(userProfile, appSetup)
    }

    private fun createStandaloneApp(userProfile: UserProfile, appSetup: AppSetup) {
        maggioStandalone.create(this, userProfile, appSetup.notificationsManager)
    }
}
