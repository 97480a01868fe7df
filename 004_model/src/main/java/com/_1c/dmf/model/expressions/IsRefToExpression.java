/*
 * Tests whether a reference points into one of a set of tables, given by name. Expressions.isRefTo
 * copies the names into an ImmutableSet, so duplicates collapse, and equality through parts
 * ignores the order in which the names were given.
 */
package com._1c.dmf.model.expressions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

/**
 * True where the value is a reference to a row of one of the named tables.
 */
public final class IsRefToExpression extends BooleanExpression {

    private final Expression expression;
    private final ImmutableSet<String> refTables;

    IsRefToExpression(Expression expression, ImmutableSet<String> refTables) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        Preconditions.checkNotNull(refTables, "refTables must not be null");
        this.expression = expression;
        this.refTables = refTables;
    }

    public Expression getExpression() {
        return expression;
    }

    public ImmutableSet<String> getRefTables() {
        return refTables;
    }

    @Override
    List<?> parts() {
        return Arrays.asList(expression, refTables);
    }
}
