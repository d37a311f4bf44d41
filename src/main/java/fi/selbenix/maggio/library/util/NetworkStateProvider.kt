package fi.selbenix.maggio.library.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a network connection now, and whether it goes over Wi-Fi.
 */
class NetworkStateProvider(context: Context) {
    // Looked up on first use: an activity makes its provider before it is attached to a context.
    private val connectivityManager by lazy { context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    val isInternetConnectionAvailable: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true

    val isWifiAvailable: Boolean
        get() = connectivityManager.activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
}
