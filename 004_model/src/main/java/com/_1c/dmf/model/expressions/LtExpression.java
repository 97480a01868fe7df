package com._1c.dmf.model.expressions;

/**
 * left &lt; right
 */
public final class LtExpression extends CompareExpression {

    /**
     * The condition left < right; both operands go to the CompareExpression base.
     */
    LtExpression(Expression left, Expression right) {
        super(left, right);
    }
}
