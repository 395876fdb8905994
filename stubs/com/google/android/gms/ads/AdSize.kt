// Stand-in for Google Ad Manager's ad sizes (the Mobile Ads SDK is not in any registry the build
// reaches).
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
