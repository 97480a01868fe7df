/*
 * Tests one operand for null. The constructor rejects a null operand, and equality and hashing go
 * by that operand alone.
 */
package com._1c.dmf.model.expressions;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * True where the value is null.
 */
public final class IsNullExpression extends BooleanExpression {

    private final Expression expression;

    IsNullExpression(Expression expression) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(expression);
    }
}
