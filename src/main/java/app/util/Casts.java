/*
 * Unchecked generic cast whose target type is inferred at the call site.
 */
package app.util;

public final class Casts {

  @SuppressWarnings("unchecked")
  public static <T> T cast(Object in) {
    return (T) in;
  }

}
