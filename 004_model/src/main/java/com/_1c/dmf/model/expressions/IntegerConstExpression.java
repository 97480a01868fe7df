/*
 * Holds an integer constant as an int. Its types come from NumericConstExpression.typesOf applied
 * to the same value as a BigDecimal.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * An integer constant; its type has the digits of the value.
 */
public final class IntegerConstExpression extends ConstExpression {

    private final int integerValue;

    IntegerConstExpression(int integerValue) {
        this.integerValue = integerValue;
    }

    public int getIntegerValue() {
        return integerValue;
    }

    @Override
    public DataTypeList getTypes() {
        return NumericConstExpression.typesOf(BigDecimal.valueOf(integerValue));
    }

    @Override
    List<?> parts() {
        // Equality uses the int alone, but the class check in Expression.equals keeps this node
        // from ever equaling a NumericConstExpression of the same number.
        return Collections.singletonList(integerValue);
    }
}
