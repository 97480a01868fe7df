package com._1c.dmf.model.expressions;

/**
 * True when both conditions are.
 */
public final class AndExpression extends BooleanBinaryExpression {

    AndExpression(BooleanExpression left, BooleanExpression right) {
        super(left, right);
    }
}
