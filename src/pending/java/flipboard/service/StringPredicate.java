/*
 * Predicate that casts its argument to String and accepts it when AdLogger.isValidField does; and,
 * negate and or use the helper's default combinators.
 */
package flipboard.service;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class StringPredicate implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return AdLogger.isValidField((String) obj);
    }
}
