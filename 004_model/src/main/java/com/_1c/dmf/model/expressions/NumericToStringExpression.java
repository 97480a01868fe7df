/*
 * Wraps a number operand with a flag that says whether the configuration's number format is used
 * when the number becomes text. The result type is the same string type for every operand, and
 * only the operand decides nullability.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * The text of a number; ignoreFormatOptions leaves out the number format of the configuration.
 */
public final class NumericToStringExpression extends Expression {

    private final boolean ignoreFormatOptions;
    private final Expression operand;

    NumericToStringExpression(boolean ignoreFormatOptions, Expression operand) {
        Preconditions.checkNotNull(operand, "operand must not be null");
        this.ignoreFormatOptions = ignoreFormatOptions;
        this.operand = operand;
    }

    public boolean isIgnoreFormatOptions() {
        return ignoreFormatOptions;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public DataTypeList getTypes() {
        // The type does not depend on the operand's digits; 5 and 12345.678 get the same string
        // type.
        return DataTypeList.typeList(DataType.string(0, true));
    }

    @Override
    public boolean isNullable() {
        // Turning a number into text adds no null, so the result is null only where the number is.
        return operand.isNullable();
    }

    @Override
    List<?> parts() {
        // The flag is listed with the operand, so parts holds every field of this expression.
        return Arrays.asList(ignoreFormatOptions, operand);
    }
}
