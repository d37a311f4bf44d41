/*
 * Holds one shared BookmarksProvider for the process. Each call to configure builds a fresh
 * provider that reloads persisted bookmarks and replaces the previous one. bookmarksProvider
 * returns null until configure has run.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.net.URL

object BookmarksProviderHolder {
    private var bookmarksProvider: BookmarksProvider? = null

    fun configure(
            url: URL,
            downloadQueue: IUrlDownloadQueue,
            preferences: SharedPreferences,
            userProfile: UserProfile,
            authorizationTokenRefresher: AuthorizationTokenRefresher) {

        bookmarksProvider = BookmarksProvider(url, downloadQueue, preferences, userProfile, authorizationTokenRefresher)
    }

    fun bookmarksProvider(): BookmarksProvider? {
        return bookmarksProvider
    }

}
