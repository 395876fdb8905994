package flipboard.service

import android.content.Context
import android.net.ConnectivityManager

/** Whether remote resources may be fetched now, from the device's network state. */
class RefreshPolicy(private val context: Context) {
    private val connectivity: ConnectivityManager
        get() = context.getSystemService(ConnectivityManager::class.java)

    /** A network is connected. */
    @Suppress("DEPRECATION")
    val isRefreshOn: Boolean
        get() = connectivity.activeNetworkInfo?.isConnected == true

    /** The system restricts this app's background data (Data Saver). */
    val isRefreshRestricted: Boolean
        get() = connectivity.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

    /** The network is metered: resources are refetched at most once a day. */
    val isDailyRefreshMode: Boolean
        get() = connectivity.isActiveNetworkMetered
}
