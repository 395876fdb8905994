// Stand-in for Google Ad Manager's native ad loader (the Mobile Ads SDK is not in any registry the
// build reaches). Ad Manager's servers cannot be reached here, so every load fails with a network
// error, told to the listener on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val listener: AdListener?) {
    fun loadAd(request: AdManagerAdRequest) {
        Handler(Looper.getMainLooper()).post {
            listener?.onAdFailedToLoad(LoadAdError(LoadAdError.ERROR_CODE_NETWORK_ERROR, "Ad Manager cannot be reached"))
        }
    }

    class Builder(context: Context, val adUnitId: String) {
        private var listener: AdListener? = null

        fun forNativeAd(onNativeAdLoaded: (NativeAd) -> Unit) = this

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}
