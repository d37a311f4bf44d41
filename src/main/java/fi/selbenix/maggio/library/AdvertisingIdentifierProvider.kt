/*
 * Fetches the device advertising id on the shared cpu executor and returns it as a Kovenant
 * promise, so the blocking client work runs off the caller's thread. A device without Play
 * services still resolves, with a null id and tracking not limited, while any other exception
 * rejects the promise.
 */
package fi.selbenix.maggio.library

import android.content.Context

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

import fi.selbenix.maggio.library.util.ExecutorPool

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

object AdvertisingIdentifierProvider {
    fun advertisingIdentifier(context: Context): Promise<AdvertisingInfo, Exception> {
        val deferred = deferred<AdvertisingInfo, Exception>()
        ExecutorPool.cpuExecutor.execute({
            try {
                val adClient = AdvertisingIdClient(context)
                adClient.start()
                deferred.resolve(AdvertisingInfo(adClient.info.id, adClient.info.isLimitAdTrackingEnabled))
            } catch (exception: GooglePlayServicesNotAvailableException) {
                deferred.resolve(AdvertisingInfo(null, false))
            } catch (exception: Exception) {
                deferred.reject(exception)
            }
        })
        return deferred.promise
    }
}
