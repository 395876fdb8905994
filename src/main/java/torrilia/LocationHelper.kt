/*
 * Reads the last coarse fix the system already holds, without asking for a new one.
 */
package torrilia

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import flipboard.service.FlipboardManager

object LocationHelper {
    /** The device's last known coarse location; null without the permission or a fix. */
    @JvmStatic
    fun getLastKnownLocation(): Location? {
        val context = FlipboardManager.instance.context
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(LocationManager::class.java)
        // Asks each enabled provider in the order getProviders returns them and keeps the first
        // non-null fix; with no enabled provider or no fix, the result is null.
        return manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
    }
}
