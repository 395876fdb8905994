// Stand-in for the IAB Open Measurement SDK class adsession.AdEvents (the SDK is not in any
// registry): the impression of an ad, kept on its session.
package adsession;

public final class AdEvents {
  private final AdSession session;

  private AdEvents(AdSession session) {
    this.session = session;
  }

  public static AdEvents createAdEvents(AdSession session) {
    return new AdEvents(session);
  }

  public void impressionOccurred() {
    session.addEvent("impression");
  }
}
