/*
 * Turns a number operand into a boolean; its one type is bool, and UnaryExpression makes it
 * nullable just where the operand is.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * False for 0, true for any other number.
 */
public final class NumericToBoolExpression extends UnaryExpression {

    NumericToBoolExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.bool());
    }
}
