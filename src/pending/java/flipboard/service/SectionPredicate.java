/*
 * Predicate over a stored condition: test hands the condition and the candidate object to
 * Section$ItemFilter.matches and returns its answer, while and, negate and or come from the
 * helper's default combinators.
 */
package flipboard.service;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class SectionPredicate implements Predicate {
    public final wn.l_2 condition;

    public SectionPredicate(wn.l_2 condition) {
        this.condition = condition;
    }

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
        return Section$ItemFilter.matches(this.condition, obj);
    }
}
