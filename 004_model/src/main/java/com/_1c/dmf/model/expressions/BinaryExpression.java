package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

/**
 * An operation on two values; the result is null when either operand is.
 */
public abstract class BinaryExpression extends Expression {

    private final Expression left;
    private final Expression right;

    BinaryExpression(Expression left, Expression right) {
        Preconditions.checkNotNull(left, "left must not be null");
        Preconditions.checkNotNull(right, "right must not be null");
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public boolean isNullable() {
        return left.isNullable() || right.isNullable();
    }

    @Override
    List<?> parts() {
        return Arrays.asList(left, right);
    }

    /**
     * The numeric result type of an arithmetic operation, from the digits before and after the
     * point of both operands. An operand without a numeric type throws IllegalArgumentException.
     */
    DataTypeList numericTypes(IntBinaryOperator integerPart, IntBinaryOperator precision) {
        DataType l = left.getTypes().getType(DataTypeKind.NUMERIC);
        DataType r = right.getTypes().getType(DataTypeKind.NUMERIC);
        int p = precision.applyAsInt(l.getPrecision(), r.getPrecision());
        int i = integerPart.applyAsInt(l.getLength() - l.getPrecision(), r.getLength() - r.getPrecision());
        return DataTypeList.typeList(DataType.numeric(i + p, p));
    }
}
