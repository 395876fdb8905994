// Stand-in for the IAB Open Measurement SDK class adsession.AdSessionConfiguration (the SDK is
// not in any registry): holds the values the session is configured with.
package adsession;

public final class AdSessionConfiguration {
  private final CreativeType creativeType;
  private final ImpressionType impressionType;
  private final Owner impressionOwner;
  private final Owner mediaEventsOwner;
  private final boolean isolateVerificationScripts;

  private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
                                 Owner impressionOwner, Owner mediaEventsOwner,
                                 boolean isolateVerificationScripts) {
    this.creativeType = creativeType;
    this.impressionType = impressionType;
    this.impressionOwner = impressionOwner;
    this.mediaEventsOwner = mediaEventsOwner;
    this.isolateVerificationScripts = isolateVerificationScripts;
  }

  public static AdSessionConfiguration createAdSessionConfiguration(
      CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner,
      Owner mediaEventsOwner, boolean isolateVerificationScripts) {
    return new AdSessionConfiguration(creativeType, impressionType, impressionOwner,
        mediaEventsOwner, isolateVerificationScripts);
  }
}
