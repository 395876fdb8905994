// Stand-in for the IAB Open Measurement SDK class adsession.AdSession (the SDK is not in any
// registry): a session that keeps its configuration, its context and the registered ad view;
// nothing is measured or sent. It keeps the events reported on it (AdEvents, MediaEvents) in order.
package adsession;

import android.view.View;

public final class AdSession {
  private final AdSessionConfiguration adSessionConfiguration;
  private final AdSessionContext adSessionContext;
  private View adView;
  private boolean started;
  private final java.util.List<String> events = new java.util.ArrayList<>();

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

  public void start() {
    started = true;
  }

  public void finish() {
    started = false;
  }

  public boolean isStarted() {
    return started;
  }

  /** Kept by AdEvents and MediaEvents. */
  void addEvent(String event) {
    synchronized (events) {
      events.add(event);
    }
  }

  public java.util.List<String> getEvents() {
    synchronized (events) {
      return new java.util.ArrayList<>(events);
    }
  }
}
