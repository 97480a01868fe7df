/*
 * Base of logical nodes over two conditions. It holds both operands, and BooleanExpression's
 * equals, hashCode and toString work from the parts given here.
 */
package com._1c.dmf.model.expressions;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A logical operation on two conditions.
 */
public abstract class BooleanBinaryExpression extends BooleanExpression {

    private final BooleanExpression left;
    private final BooleanExpression right;

    BooleanBinaryExpression(BooleanExpression left, BooleanExpression right) {
        Preconditions.checkNotNull(left, "left must not be null");
        Preconditions.checkNotNull(right, "right must not be null");
        this.left = left;
        this.right = right;
    }

    public BooleanExpression getLeft() {
        return left;
    }

    public BooleanExpression getRight() {
        return right;
    }

    @Override
    List<?> parts() {
        // The order is kept, so a node over (a, b) is not equal to one over (b, a).
        return Arrays.asList(left, right);
    }
}
