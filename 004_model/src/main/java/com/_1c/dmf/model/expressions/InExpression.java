/*
 * Tests one value against a list of candidates. Expressions.in copies the caller's list into an
 * ImmutableList, so later changes to that list do not reach the node. The list keeps its order and
 * duplicates, and both matter to equality through parts.
 */
package com._1c.dmf.model.expressions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * True where the tested value equals one of the listed values.
 */
public final class InExpression extends BooleanExpression {

    private final Expression testExpression;
    private final ImmutableList<Expression> expressions;

    InExpression(Expression testExpression, ImmutableList<Expression> expressions) {
        Preconditions.checkNotNull(testExpression, "testExpression must not be null");
        Preconditions.checkNotNull(expressions, "expressions must not be null");
        this.testExpression = testExpression;
        this.expressions = expressions;
    }

    public Expression getTestExpression() {
        return testExpression;
    }

    public ImmutableList<Expression> getExpressions() {
        return expressions;
    }

    @Override
    List<?> parts() {
        return Arrays.asList(testExpression, expressions);
    }
}
