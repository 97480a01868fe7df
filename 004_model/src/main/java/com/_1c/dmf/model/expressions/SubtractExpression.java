/*
 * Subtracts the right numeric operand from the left, with the result type built by numericTypes.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;

/**
 * left - right on numbers.
 */
public final class SubtractExpression extends BinaryExpression {

    SubtractExpression(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public DataTypeList getTypes() {
        // One function takes the larger digit count plus one, the other just the larger.
        return numericTypes((l, r) -> Math.max(l, r) + 1, Math::max);
    }
}
