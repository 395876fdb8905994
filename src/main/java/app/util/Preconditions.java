/*
 * Null and state checks that throw at once, returning the checked reference where there is one.
 */
package app.util;

public final class Preconditions {

  public static <T> T requireNotNull(T reference) {
    return requireNotNullWithMessage(reference, null);
  }

  public static <T> T requireNotNullWithMessage(T reference,
                                                String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }
    return reference;
  }

  /**
   * The message is formatted with String.format only when the check fails.
   */
  public static void checkState(boolean test, String template, Object... args) {
    if (!test) {
      throw new IllegalStateException(String.format(template, args));
    }
  }

}
