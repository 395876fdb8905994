/*
 * Entry point SectionActivityBase calls on the generated component to inject a SectionActivity.
 */
package flipboard.activities;

public interface SectionActivityInjector {
  void injectSectionActivity(SectionActivity activity);
}
