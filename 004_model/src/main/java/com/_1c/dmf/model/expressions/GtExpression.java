package com._1c.dmf.model.expressions;

/**
 * left &gt; right
 */
public final class GtExpression extends CompareExpression {

    /**
     * The condition left > right; both operands go to the CompareExpression base.
     */
    GtExpression(Expression left, Expression right) {
        super(left, right);
    }
}
