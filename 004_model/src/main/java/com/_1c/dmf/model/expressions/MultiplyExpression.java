/*
 * Multiplies two numeric operands. Its type comes from numericTypes with Integer::sum as both
 * combiners, where ModuloExpression passes the right value and the larger one.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;

/**
 * left * right on numbers.
 */
public final class MultiplyExpression extends BinaryExpression {

    MultiplyExpression(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public DataTypeList getTypes() {
        return numericTypes(Integer::sum, Integer::sum);
    }
}
