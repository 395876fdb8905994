/*
 * Wraps the stored target as a java.util.function.Predicate; test returns
 * TopicPickerActivity$h.a(target, value).
 */
package flipboard.activities;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import wn.l_2;

public final class TopicPickerPredicate implements Predicate {
  /**
   * Fixed at construction and passed unchanged to each test call.
   */
  public final l_2 target;

  public TopicPickerPredicate(l_2 function1) {
    this.target = function1;
  }

  /**
   * and, negate and or pass this predicate to the static helpers on Predicate$_CC and return their
   * result.
   */
  public Predicate and(Predicate predicate) {
    Predicate $default$and;
    $default$and = Predicate$_CC.$default$and(this, predicate);
    return $default$and;
  }

  public Predicate negate() {
    Predicate $default$negate;
    $default$negate = Predicate$_CC.$default$negate(this);
    return $default$negate;
  }

  public Predicate or(Predicate predicate) {
    Predicate $default$or;
    $default$or = Predicate$_CC.$default$or(this, predicate);
    return $default$or;
  }

  @Override
  public final boolean test(Object arg1) {
    boolean result;
    result = TopicPickerActivity$h.a(target, arg1);
    return result;
  }
}
