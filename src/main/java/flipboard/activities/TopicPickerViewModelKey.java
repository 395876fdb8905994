/*
 * Returns a fixed string naming TopicPickerActivity's nested TopicPickerViewModel class, for use
 * as a key.
 */
package flipboard.activities;

public final class TopicPickerViewModelKey {
  public static String viewModelKey() {
    return "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
  }
}
