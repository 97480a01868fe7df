/*
 * Turns a boolean operand into a number. numeric(1) gives the result one digit, which is enough
 * for both 1 and 0.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * 1 for true and 0 for false.
 */
public final class BoolToNumericExpression extends UnaryExpression {

    BoolToNumericExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.numeric(1));
    }
}
