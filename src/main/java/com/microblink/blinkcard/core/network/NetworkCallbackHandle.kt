package com.microblink.blinkcard.core.network

import android.net.ConnectivityManager

/**
 * Handle for a network callback that allows unregistering it.
 */
class NetworkCallbackHandle(
    private val connectivityManager: ConnectivityManager,
    private val wrappedCallback: ConnectivityManager.NetworkCallback,
    private val registered: Boolean = true,
) {
    /**
     * Unregister the network callback.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun unregister() {
        // Android throws when this callback isn't registered, such as on a second call. After a
        // failed registration there is nothing to unregister.
        if (registered) connectivityManager.unregisterNetworkCallback(wrappedCallback)
    }
}
