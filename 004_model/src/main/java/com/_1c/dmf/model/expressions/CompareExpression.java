/*
 * Base of nodes comparing two values. It holds two value expressions and yields a condition;
 * equality and the text form come from BooleanExpression through these parts.
 */
package com._1c.dmf.model.expressions;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A comparison of two values.
 */
public abstract class CompareExpression extends BooleanExpression {

    private final Expression left;
    private final Expression right;

    CompareExpression(Expression left, Expression right) {
        Preconditions.checkNotNull(left, "left must not be null");
        Preconditions.checkNotNull(right, "right must not be null");
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    List<?> parts() {
        // Order is kept, so (a, b) and (b, a) give different parts.
        return Arrays.asList(left, right);
    }
}
