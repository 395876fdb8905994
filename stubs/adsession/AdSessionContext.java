// Stand-in for the IAB Open Measurement SDK class adsession.AdSessionContext (the SDK is not in
// any registry): holds the partner, the web view or service script, the verification scripts
// and the reference data of a session.
package adsession;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
  private final Partner partner;
  private final WebView webView;
  private final String omidJsScriptContent;
  private final List<VerificationScriptResource> verificationScriptResources;
  private final String contentUrl;
  private final String customReferenceData;

  private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
                           List<VerificationScriptResource> verificationScriptResources,
                           String contentUrl, String customReferenceData) {
    this.partner = partner;
    this.webView = webView;
    this.omidJsScriptContent = omidJsScriptContent;
    this.verificationScriptResources = verificationScriptResources;
    this.contentUrl = contentUrl;
    this.customReferenceData = customReferenceData;
  }

  /**
   * A null partner or web view is taken here without a check, unlike the Open Measurement SDK,
   * which throws IllegalArgumentException for them.
   */
  public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
                                                            String contentUrl,
                                                            String customReferenceData) {
    return new AdSessionContext(partner, webView, null,
        new ArrayList<VerificationScriptResource>(), contentUrl, customReferenceData);
  }

  public static AdSessionContext createNativeAdSessionContext(
      Partner partner, String omidJsScriptContent,
      List<VerificationScriptResource> verificationScriptResources, String contentUrl,
      String customReferenceData) {
    return new AdSessionContext(partner, null, omidJsScriptContent,
        new ArrayList<>(verificationScriptResources), contentUrl, customReferenceData);
  }

  public List<VerificationScriptResource> getVerificationScriptResources() {
    return verificationScriptResources;
  }
}
