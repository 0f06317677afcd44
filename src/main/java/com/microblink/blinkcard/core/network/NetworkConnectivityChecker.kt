package com.microblink.blinkcard.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.microblink.blinkcard.core.ping.util.PingletTracker

object NetworkConnectivityChecker {

    /**
     * Checks if network is available AND capable of connecting to the internet.
     */
    private fun isNetworkAvailable(connectivityManager: ConnectivityManager): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        // Requires the same two capabilities as the callback's request, so both agree on
        // "available".
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun registerNetworkAvailableCallback(
        context: Context,
        onNetworkAvailable: () -> Unit,
    ): NetworkCallbackHandle {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // notifies only when the network goes from unavailable to available
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Captured at construction, so the immediate onAvailable for an already-validated
            // network doesn't fire onNetworkAvailable.
            var lastKnownNetworkState = isNetworkAvailable(connectivityManager)
            val availableNetworks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                availableNetworks.add(network)
                if (lastKnownNetworkState.not()) {
                    onNetworkAvailable()
                }

                // Set after the check so only an unavailable-to-available transition notifies.
                lastKnownNetworkState = true
            }

            override fun onLost(network: Network) {
                // The state clears only when no other matching network is still available.
                availableNetworks.remove(network)
                lastKnownNetworkState = availableNetworks.isNotEmpty()
            }
        }

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        // A failed registration is only tracked and the handle is returned anyway; the callback
        // then never fires, and unregistering the handle does nothing.
        val registered = try {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
            true
        } catch (e: Exception) {
            PingletTracker.Error.trackNonFatalIfManagerExists(e, 0)
            false
        }

        return NetworkCallbackHandle(
            connectivityManager = connectivityManager,
            wrappedCallback = networkCallback,
            registered = registered,
        )
    }

    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
            isNetworkAvailable(this)
        }
}
