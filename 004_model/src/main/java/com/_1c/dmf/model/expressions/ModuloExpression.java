package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;

/**
 * The remainder of left divided by right; it has no more digits before the point than right.
 */
public final class ModuloExpression extends BinaryExpression {

    ModuloExpression(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public DataTypeList getTypes() {
        return numericTypes((l, r) -> r, Math::max);
    }
}
