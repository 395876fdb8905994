// Stand-in for the IAB Open Measurement SDK enum adsession.CreativeType (the SDK is not in any
// registry): the creative kinds the app uses.
package adsession;

public enum CreativeType {
  HTML_DISPLAY,
  NATIVE_DISPLAY,
  VIDEO
}
