package com._1c.dmf.model.expressions;

/**
 * A constant value; only the null constant can be null.
 */
public abstract class ConstExpression extends Expression {

    @Override
    public boolean isNullable() {
        return false;
    }
}
