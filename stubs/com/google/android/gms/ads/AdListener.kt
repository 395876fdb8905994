// Stand-in for Google Ad Manager's ad listener (the Mobile Ads SDK is not in any registry the
// build reaches): the callbacks the app overrides.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
