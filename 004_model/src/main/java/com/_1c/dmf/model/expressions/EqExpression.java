/*
 * The condition left = right; both operands go to the CompareExpression base.
 */
package com._1c.dmf.model.expressions;

/**
 * left = right
 */
public final class EqExpression extends CompareExpression {

    EqExpression(Expression left, Expression right) {
        super(left, right);
    }
}
