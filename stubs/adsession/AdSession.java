// Stand-in for the IAB Open Measurement SDK class adsession.AdSession (the SDK is not in any
// registry): a session that keeps its configuration, its context and the registered ad view;
// nothing is measured or sent.
package adsession;

import android.view.View;

public final class AdSession {
  private final AdSessionConfiguration adSessionConfiguration;
  private final AdSessionContext adSessionContext;
  private View adView;

  private AdSession(AdSessionConfiguration adSessionConfiguration,
                    AdSessionContext adSessionContext) {
    this.adSessionConfiguration = adSessionConfiguration;
    this.adSessionContext = adSessionContext;
  }

  public static AdSession createAdSession(AdSessionConfiguration adSessionConfiguration,
                                          AdSessionContext adSessionContext) {
    return new AdSession(adSessionConfiguration, adSessionContext);
  }

  public void registerAdView(View adView) {
    this.adView = adView;
  }

  public View getAdView() {
    return adView;
  }

  public AdSessionContext getAdSessionContext() {
    return adSessionContext;
  }
}
