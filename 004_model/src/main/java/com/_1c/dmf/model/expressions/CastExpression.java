/*
 * Converts a value to a given type list. That list is returned outright as the node's type, while
 * nullability still follows the converted operand.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A value converted to the given types.
 */
public final class CastExpression extends Expression {

    private final Expression expression;
    private final DataTypeList types;

    CastExpression(Expression expression, DataTypeList types) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        Preconditions.checkNotNull(types, "types must not be null");
        this.expression = expression;
        this.types = types;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public DataTypeList getTypes() {
        // The operand's types are not consulted; the result type is exactly the list passed in.
        return types;
    }

    @Override
    public boolean isNullable() {
        return expression.isNullable();
    }

    @Override
    List<?> parts() {
        // Both the operand and the target types are listed, so one value cast to two different
        // type lists gives different parts.
        return Arrays.asList(expression, types);
    }
}
