/*
 * Picks one of two values by a condition. The type list is the union of both branches, and the
 * node is nullable when either branch is. The condition itself affects neither the type nor the
 * nullability.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * The first value where the condition holds, else the second.
 */
public final class ConditionalExpression extends Expression {

    private final BooleanExpression condition;
    private final Expression ifTrueExpression;
    private final Expression ifFalseExpression;

    ConditionalExpression(BooleanExpression condition, Expression ifTrueExpression, Expression ifFalseExpression) {
        Preconditions.checkNotNull(condition, "condition must not be null");
        Preconditions.checkNotNull(ifTrueExpression, "ifTrueExpression must not be null");
        Preconditions.checkNotNull(ifFalseExpression, "ifFalseExpression must not be null");
        this.condition = condition;
        this.ifTrueExpression = ifTrueExpression;
        this.ifFalseExpression = ifFalseExpression;
    }

    public BooleanExpression getCondition() {
        return condition;
    }

    public Expression getIfTrueExpression() {
        return ifTrueExpression;
    }

    public Expression getIfFalseExpression() {
        return ifFalseExpression;
    }

    @Override
    public DataTypeList getTypes() {
        // Either branch may be returned, so the result type is the union of both branches' type
        // lists.
        return DataTypeList.union(ifTrueExpression.getTypes(), ifFalseExpression.getTypes());
    }

    @Override
    public boolean isNullable() {
        // Unlike CoalesceExpression, one nullable branch is enough here, because the condition may
        // pick that branch.
        return ifTrueExpression.isNullable() || ifFalseExpression.isNullable();
    }

    @Override
    List<?> parts() {
        return Arrays.asList(condition, ifTrueExpression, ifFalseExpression);
    }
}
