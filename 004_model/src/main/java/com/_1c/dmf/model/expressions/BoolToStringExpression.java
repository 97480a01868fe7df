/*
 * Turns a boolean operand into text. Its type is a varying string of length 0, the length that
 * ConcatExpression treats as unlimited.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The text of a boolean value.
 */
public final class BoolToStringExpression extends UnaryExpression {

    BoolToStringExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.string(0, true));
    }
}
