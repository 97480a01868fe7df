package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * The number a text stands for with the given digits after the point, or null when it stands for
 * none.
 */
public final class TryParseNumericExpression extends Expression {

    /**
     * The most digits a number can have.
     */
    private static final int MAX_DIGITS = 38;

    private final Expression operand;
    private final int precision;

    TryParseNumericExpression(Expression operand, int precision) {
        Preconditions.checkNotNull(operand, "operand must not be null");
        this.operand = operand;
        this.precision = precision;
    }

    public Expression getOperand() {
        return operand;
    }

    public int getPrecision() {
        return precision;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.numeric(MAX_DIGITS, precision));
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    List<?> parts() {
        return Arrays.asList(operand, precision);
    }
}
