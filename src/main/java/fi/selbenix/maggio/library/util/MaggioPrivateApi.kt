/*
 * Reaches two non-public Maggio methods by reflection: the static invalidateInstance, and
 * setBookmarksGateway on a given instance. Both callers make the method accessible before invoking
 * it and log any failure rather than rethrow it, so a missing method shows up only in the log.
 */
@file:JvmName("MaggioPrivateApi")

package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.richiekit.Log
import java.lang.reflect.Method

/**
 * A fresh lookup runs on each access; no Method is cached.
 */
val invalidateInstanceMethod: Method
    @Throws(Exception::class)
    get(): Method {
        return Maggio::class.java.getDeclaredMethod("invalidateInstance")
    }

fun invalidateInstance() {
    try {
        with(invalidateInstanceMethod) {
            isAccessible = true
            invoke(null)
        }
    } catch (e: Exception) {
        Log.error(e)
    }
}

val setBookmarksGatewayMethod: Method
    @Throws(Exception::class)
    get(): Method {
        return Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)
    }

fun injectBookmarksGateway(maggio: Maggio, gateway: BookmarksGateway?) {
    try {
        with(setBookmarksGatewayMethod) {
            isAccessible = true
            invoke(maggio, gateway)
        }
    } catch (e: Exception) {
        Log.error(e)
    }
}
