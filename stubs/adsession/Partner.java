// Stand-in for the IAB Open Measurement SDK class adsession.Partner (the SDK is not in any
// registry): holds the integration partner's name and version.
package adsession;

public final class Partner {
  private final String name;
  private final String version;

  private Partner(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static Partner createPartner(String name, String version) {
    return new Partner(name, version);
  }
}
