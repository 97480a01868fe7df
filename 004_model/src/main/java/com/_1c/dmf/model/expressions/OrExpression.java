package com._1c.dmf.model.expressions;

/**
 * True when either condition is.
 */
public final class OrExpression extends BooleanBinaryExpression {

    OrExpression(BooleanExpression left, BooleanExpression right) {
        super(left, right);
    }
}
