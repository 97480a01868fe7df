/*
 * Fits a numeric operand to a given length and precision. The node's type comes from those two
 * settings alone, and its nullability follows the operand.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A number fitted to the given digits before and after the point and, when positive is set, to
 * values not below 0.
 */
public final class AdjustNumericExpression extends Expression {

    private final Expression numericExpression;
    private final int length;
    private final int precision;
    private final boolean positive;

    /**
     * Only the operand is null-checked; length, precision and positive are kept as given. The
     * constructor is package-private, so nodes are made from within this package.
     */
    AdjustNumericExpression(Expression numericExpression, int length, int precision, boolean positive) {
        Preconditions.checkNotNull(numericExpression, "numericExpression must not be null");
        this.numericExpression = numericExpression;
        this.length = length;
        this.precision = precision;
        this.positive = positive;
    }

    public Expression getNumericExpression() {
        return numericExpression;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public boolean isPositive() {
        return positive;
    }

    @Override
    public DataTypeList getTypes() {
        // The operand's own type plays no part here. Length 5 with precision 2 gives numeric(5,
        // 2), which by BinaryExpression's length-minus-precision rule means 3 digits before the
        // point and 2 after.
        return DataTypeList.typeList(DataType.numeric(length, precision));
    }

    @Override
    public boolean isNullable() {
        return numericExpression.isNullable();
    }

    @Override
    List<?> parts() {
        // The settings are listed beside the operand, so nodes over one operand with different
        // digits or a different sign rule have different parts.
        return Arrays.asList(numericExpression, length, precision, positive);
    }
}
