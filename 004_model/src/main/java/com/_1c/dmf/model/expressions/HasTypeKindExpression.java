/*
 * Tests whether a value is of one DataTypeKind. The constructor rejects null for both the tested
 * expression and the kind, and both take part in equality through parts.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeKind;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * True where the value is of the given kind.
 */
public final class HasTypeKindExpression extends BooleanExpression {

    private final Expression expression;
    private final DataTypeKind typeKind;

    HasTypeKindExpression(Expression expression, DataTypeKind typeKind) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        Preconditions.checkNotNull(typeKind, "typeKind must not be null");
        this.expression = expression;
        this.typeKind = typeKind;
    }

    public Expression getExpression() {
        return expression;
    }

    public DataTypeKind getTypeKind() {
        return typeKind;
    }

    @Override
    List<?> parts() {
        return Arrays.asList(expression, typeKind);
    }
}
