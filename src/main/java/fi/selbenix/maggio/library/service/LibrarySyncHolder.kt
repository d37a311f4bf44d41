/*
 * Holds the single LibrarySync and rebuilds it on every configure call. The rebuild wires in the
 * local broadcast manager, the shared app config updater, DistributionServiceProvider and a fresh
 * single-thread executor. librarySync throws if it is read before configure has run.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import android.support.v4.content.LocalBroadcastManager

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.provider.DistributionServiceProvider

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object LibrarySyncHolder {

    private lateinit var librarySync: LibrarySync

    private var executor: ExecutorService? = null

    fun configure(context: Context, userProfile: UserProfile) {
        // Shutting down the previous executor lets tasks it already queued finish but makes it
        // reject new tasks.
        executor?.shutdown()
        val newExecutor = Executors.newSingleThreadExecutor()
        executor = newExecutor
        librarySync = LibrarySync(
                context,
                userProfile,
                LocalBroadcastManager.getInstance(context),
                AppConfigUpdate.INSTANCE,
                DistributionServiceProvider,
                newExecutor
        )
    }

    fun librarySync() = librarySync
}
