/*
 * Replaces a null value with a fallback. The type list is the union of both operands' types, and
 * the node can yield null only when both operands can.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * The value, or the second value where it is null.
 */
public final class CoalesceExpression extends Expression {

    private final Expression expression;
    private final Expression ifNullExpression;

    CoalesceExpression(Expression expression, Expression ifNullExpression) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        Preconditions.checkNotNull(ifNullExpression, "ifNullExpression must not be null");
        this.expression = expression;
        this.ifNullExpression = ifNullExpression;
    }

    public Expression getExpression() {
        return expression;
    }

    public Expression getIfNullExpression() {
        return ifNullExpression;
    }

    @Override
    public DataTypeList getTypes() {
        // Either value may become the result, so the type lists of both sides are combined.
        return DataTypeList.union(expression.getTypes(), ifNullExpression.getTypes());
    }

    @Override
    public boolean isNullable() {
        // One non-nullable side is enough. A nullable attribute with a constant fallback gives
        // false here, because ConstExpression is never nullable.
        return expression.isNullable() && ifNullExpression.isNullable();
    }

    @Override
    List<?> parts() {
        return Arrays.asList(expression, ifNullExpression);
    }
}
