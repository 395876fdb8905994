// Stand-in for Google Ad Manager's native ad (the Mobile Ads SDK is not in any registry the build
// reaches): the advertiser and the response info the app reads. The Ad Manager stand-in loads no
// ad (see AdManagerAdView), so none is made.
package com.google.android.gms.ads.nativead

abstract class NativeAd {
    abstract val advertiser: String?
    abstract val responseInfo: ResponseInfo?

    class ResponseInfo(val mediationAdapterClassName: String?)
}
