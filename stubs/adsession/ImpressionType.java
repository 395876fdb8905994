// Stand-in for the IAB Open Measurement SDK enum adsession.ImpressionType (the SDK is not in any
// registry): the impression kind the app uses.
package adsession;

public enum ImpressionType {
  VIEWABLE
}
