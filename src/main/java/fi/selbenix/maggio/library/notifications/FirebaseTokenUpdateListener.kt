/*
 * Gives callers a promise that resolves once a push token is stored in shared preferences under
 * "push_instance_token". It resolves in one of three ways: a token is already stored,
 * FirebaseTokenUpdater fetches one that this class writes, or the key changes through some other
 * write seen by the preference listener. A 15-second handler timer rejects the promise if it is
 * still pending. Each ensureFirebaseId call replaces the tracked deferred, so the listener
 * resolves only the most recent one.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import android.os.Handler
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

internal class FirebaseTokenUpdateListener(private val sharedPreferences: SharedPreferences) :
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The deferred from the latest ensureFirebaseId call, which onSharedPreferenceChanged
     * resolves.
     */
    private var deferredFirebaseId: Deferred<Unit, Exception>? = null
    private val tokenUpdater = FirebaseTokenUpdater()

    /**
     * This waits until Firebase Push Notifications generates an id for this client and saves it to shared preferences.
     *
     * ### Warning
     * If the client fails to get an Id in given timeout, 15s, this will fail.
     */
    fun ensureFirebaseId(): Promise<Unit, Exception> {
        val deferredFirebaseId = deferred<Unit, Exception>()
        this.deferredFirebaseId = deferredFirebaseId
        // Registering before the hasToken check means a token written between the check and the
        // fetch is still caught by the listener.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        if (hasToken()) {
            deferredFirebaseId.resolve(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            // The token is written only if none is stored yet and the promise is still pending. A
            // null token means the fetch failed, and that case is left to the timeout.
            tokenUpdater.updateToken { token ->
                if (token !== null && !hasToken() && !deferredFirebaseId.promise.isDone()) {
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                    // The listener is unregistered first, so this write resolves the promise
                    // directly here rather than through onSharedPreferenceChanged.
                    sharedPreferences.edit().putString("push_instance_token", token).apply()
                    deferredFirebaseId.resolve(Unit)
                }
            }
            timeoutFetchAfterTimeout(deferredFirebaseId)
        }
        return deferredFirebaseId.promise
    }

    private fun hasToken(): Boolean {
        return sharedPreferences.contains("push_instance_token")
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "push_instance_token") {
            val newToken = sharedPreferences.getString("push_instance_token", null)
            // An empty string does not count here, although hasToken only checks that the key
            // exists.
            if (newToken != null && newToken.isNotEmpty()) {
                if (deferredFirebaseId != null && !deferredFirebaseId!!.promise.isDone()) {
                    deferredFirebaseId?.resolve(Unit)
                }
                this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    private fun timeoutFetchAfterTimeout(deferredFirebaseId: Deferred<Unit, Exception>) {
        // The no-argument Handler binds to the calling thread's Looper, so ensureFirebaseId must
        // run on a thread that has one.
        Handler().postDelayed({
            if (!deferredFirebaseId.promise.isDone()) {
                deferredFirebaseId.reject(Exception("Could not get Firebase id"))
            }
        }, 15 * 1000L)

    }
}
