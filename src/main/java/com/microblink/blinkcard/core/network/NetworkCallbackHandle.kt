package com.microblink.blinkcard.core.network

import android.net.ConnectivityManager

/**
 * Handle for a network callback that allows unregistering it.
 */
class NetworkCallbackHandle(
    private val connectivityManager: ConnectivityManager,
    private val wrappedCallback: ConnectivityManager.NetworkCallback,
) {
    /**
     * Unregister the network callback.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun unregister() {
        // Android throws when this callback isn't registered, such as on a second call or after
        // failed registration.
        connectivityManager.unregisterNetworkCallback(wrappedCallback)
    }
}
