/*
 * Creates one RemoteDataUpdateCoordinator on first use and returns that same instance to every
 * caller.
 */
package fi.selbenix.maggio.library.ui

/**
 * Holds the app's one RemoteDataUpdateCoordinator.
 */
object RemoteDataUpdateCoordinatorHolder {
    private val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()

    fun getRemoteDataUpdateCoordinator(): RemoteDataUpdateCoordinator = remoteDataUpdateCoordinator
}
