// Stand-in for Google Ad Manager's banner view (the Mobile Ads SDK is not in any registry the build
// reaches). Ad Manager's servers cannot be reached here, so a load fails with a network error,
// told to the listener on the main thread; the view keeps the last request.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adListener: AdListener? = null
    var adUnitId: String? = null
    private var sizes: List<AdSize> = emptyList()
    var lastRequest: AdManagerAdRequest? = null
        private set

    fun setAdSizes(vararg sizes: AdSize) {
        this.sizes = sizes.toList()
    }

    fun loadAd(request: AdManagerAdRequest) {
        lastRequest = request
        post { adListener?.onAdFailedToLoad(LoadAdError(LoadAdError.ERROR_CODE_NETWORK_ERROR, "Ad Manager cannot be reached")) }
    }
}
