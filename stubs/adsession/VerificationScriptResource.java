// Stand-in for the IAB Open Measurement SDK class adsession.VerificationScriptResource (the SDK
// is not in any registry): holds a verification script's URL, vendor key and parameters.
package adsession;

import java.net.URL;

public final class VerificationScriptResource {
  private final String vendorKey;
  private final URL resourceUrl;
  private final String verificationParameters;

  private VerificationScriptResource(String vendorKey, URL resourceUrl,
                                     String verificationParameters) {
    this.vendorKey = vendorKey;
    this.resourceUrl = resourceUrl;
    this.verificationParameters = verificationParameters;
  }

  public static VerificationScriptResource createVerificationScriptResourceWithParameters(
      String vendorKey, URL resourceUrl, String verificationParameters) {
    return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
  }

  public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(
      URL resourceUrl) {
    return new VerificationScriptResource(null, resourceUrl, null);
  }

  public URL getResourceUrl() {
    return resourceUrl;
  }
}
