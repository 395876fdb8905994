// Stand-in for the IAB Open Measurement SDK's media events (the SDK is not in any registry): a
// video ad's playback events, kept on its session.
package adsession;

public final class MediaEvents {
  private final AdSession session;

  private MediaEvents(AdSession session) {
    this.session = session;
  }

  public static MediaEvents createMediaEvents(AdSession session) {
    return new MediaEvents(session);
  }

  public void start(float duration, float mediaPlayerVolume) {
    session.addEvent("start");
  }

  public void firstQuartile() {
    session.addEvent("firstQuartile");
  }

  public void midpoint() {
    session.addEvent("midpoint");
  }

  public void thirdQuartile() {
    session.addEvent("thirdQuartile");
  }

  public void complete() {
    session.addEvent("complete");
  }

  public void pause() {
    session.addEvent("pause");
  }

  public void resume() {
    session.addEvent("resume");
  }

  public void fullscreen() {
    session.addEvent("fullscreen");
  }
}
