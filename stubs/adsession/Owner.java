// Stand-in for the IAB Open Measurement SDK enum adsession.Owner (the SDK is not in any
// registry): who fires impression and media events.
package adsession;

public enum Owner {
  NATIVE
}
