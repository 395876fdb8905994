// Stand-in for the IAB Open Measurement SDK class omid.Omid (the SDK is not in any registry):
// activate marks the SDK active; nothing else is set up.
package omid;

import android.content.Context;

public final class Omid {
  private static boolean active;

  private Omid() {
  }

  public static void activate(Context context) {
    active = true;
  }

  public static boolean isActive() {
    return active;
  }
}
