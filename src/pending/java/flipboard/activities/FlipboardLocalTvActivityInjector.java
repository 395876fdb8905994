/*
 * Entry point through which FlipboardLocalTvActivityBase has a FlipboardLocalTvActivity injected.
 */
package flipboard.activities;

public interface FlipboardLocalTvActivityInjector {
  void injectLocalTv(FlipboardLocalTvActivity activity);
}
