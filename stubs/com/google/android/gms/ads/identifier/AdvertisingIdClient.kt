// Stand-in for Google Play services' advertising id client (Play services are not in any registry
// the build reaches): it answers as a device without Google Play services, so the lookup throws.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = throw IOException("Google Play services is not available")
}
