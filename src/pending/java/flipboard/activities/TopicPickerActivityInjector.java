/*
 * Declares the single injection entry point, which takes a TopicPickerActivity.
 */
package flipboard.activities;

public interface TopicPickerActivityInjector {
  void injectTopicPicker(TopicPickerActivity activity);
}
