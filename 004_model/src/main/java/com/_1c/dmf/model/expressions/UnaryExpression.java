package com._1c.dmf.model.expressions;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * A conversion of one value; unless a subclass says otherwise, the result is null when the
 * operand is.
 */
public abstract class UnaryExpression extends Expression {

    private final Expression operand;

    UnaryExpression(Expression operand) {
        Preconditions.checkNotNull(operand, "operand must not be null");
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public boolean isNullable() {
        return operand.isNullable();
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(operand);
    }
}
