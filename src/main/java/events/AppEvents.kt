package events

import android.content.Context
import android.net.ConnectivityManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.network.Network

/** App-wide events; network changes come from the system's default-network callback. */
object AppEvents {
    fun interface NetworkChangeListener {
        fun onNetworkChangeDetected(network: Network)
    }

    private val networkListeners = LinkedHashSet<NetworkChangeListener>()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: android.net.Network) {
            notify(Network.Connected)
        }

        override fun onLost(network: android.net.Network) {
            notify(Network.None)
        }
    }

    private fun notify(network: Network) = AndroidUtil.handler.post {
        networkListeners.toList().forEach { it.onNetworkChangeDetected(network) }
    }

    private val connectivity
        get() = AndroidUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @JvmStatic
    fun addNetworkChangeListener(listener: NetworkChangeListener) {
        if (networkListeners.isEmpty()) connectivity.registerDefaultNetworkCallback(networkCallback)
        networkListeners.add(listener)
    }

    @JvmStatic
    fun removeNetworkChangeListener(listener: NetworkChangeListener) {
        if (networkListeners.remove(listener) && networkListeners.isEmpty()) connectivity.unregisterNetworkCallback(networkCallback)
    }
}
