/*
 * Turns the system's default-network reports into app events. Each registered listener gets its
 * own callback. That callback maps available to Connected and lost to None, and posts the event to
 * the app handler. The map pairs each listener with its callback so that removal unregisters
 * exactly that one.
 */
package events

import android.content.Context
import android.net.ConnectivityManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.network.Network

/** App-wide events; network changes come from the system's default-network callback, on the main thread. */
object AppEvents {
    interface NetworkChangeListener {
        fun onNetworkChangeDetected(network: Network)
    }

    /**
     * Keyed by listener, so one listener holds at most one registered callback.
     */
    private val callbacks = HashMap<NetworkChangeListener, ConnectivityManager.NetworkCallback>()

    private val connectivity
        get() = AndroidUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @JvmStatic
    fun addNetworkChangeListener(listener: NetworkChangeListener) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                AndroidUtil.handler.post { listener.onNetworkChangeDetected(Network.Connected) }
            }

            override fun onLost(network: android.net.Network) {
                AndroidUtil.handler.post { listener.onNetworkChangeDetected(Network.None) }
            }
        }
        // Registering the same listener again first unregisters its old callback, so it does not
        // receive each change twice.
        removeNetworkChangeListener(listener)
        callbacks[listener] = callback
        connectivity.registerDefaultNetworkCallback(callback)
    }

    @JvmStatic
    fun removeNetworkChangeListener(listener: NetworkChangeListener) {
        // A listener that was never added finds nothing in the map, and nothing is unregistered.
        callbacks.remove(listener)?.let { connectivity.unregisterNetworkCallback(it) }
    }
}
