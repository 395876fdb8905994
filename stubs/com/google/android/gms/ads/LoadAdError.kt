// Stand-in for Google Ad Manager's load error (the Mobile Ads SDK is not in any registry the build
// reaches).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError($code, $message)"

    companion object {
        const val ERROR_CODE_NETWORK_ERROR = 2
    }
}
