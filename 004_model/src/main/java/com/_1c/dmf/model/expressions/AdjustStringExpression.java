/*
 * Fits a string operand to a fixed length. The result type is built from the length and the
 * varying flag alone, and nullability follows the operand.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A text cut or padded to the given length.
 */
public final class AdjustStringExpression extends Expression {

    private final Expression stringExpression;
    private final int length;
    private final boolean varying;

    /**
     * Only the operand is null-checked; the length and flag are stored as given, with no range
     * check.
     */
    AdjustStringExpression(Expression stringExpression, int length, boolean varying) {
        Preconditions.checkNotNull(stringExpression, "stringExpression must not be null");
        this.stringExpression = stringExpression;
        this.length = length;
        this.varying = varying;
    }

    public Expression getStringExpression() {
        return stringExpression;
    }

    public int getLength() {
        return length;
    }

    public boolean isVarying() {
        return varying;
    }

    @Override
    public DataTypeList getTypes() {
        // Whatever the operand's type, length 10 with varying set to false gives string(10,
        // false).
        return DataTypeList.typeList(DataType.string(length, varying));
    }

    @Override
    public boolean isNullable() {
        return stringExpression.isNullable();
    }

    @Override
    List<?> parts() {
        return Arrays.asList(stringExpression, length, varying);
    }
}
