package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The device's network as the servers are told of it. */
class NetworkManager(private val context: Context) {
    /** "wifi", "mobile", "other", or "none" without a network. */
    val connectionType: String
        get() {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return "none"
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                else -> "other"
            }
        }

    /** Whether the device has a network at all. */
    fun isConnected(): Boolean = connectionType != "none"
}
