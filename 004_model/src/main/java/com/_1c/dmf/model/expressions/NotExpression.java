/*
 * Negates one condition. It accepts only a BooleanExpression, so a plain boolean value must first
 * become a condition, for example through Expressions.isTrue. Equality goes by the wrapped
 * condition.
 */
package com._1c.dmf.model.expressions;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * True where the condition is false.
 */
public final class NotExpression extends BooleanExpression {

    private final BooleanExpression expression;

    NotExpression(BooleanExpression expression) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        this.expression = expression;
    }

    public BooleanExpression getExpression() {
        return expression;
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(expression);
    }
}
