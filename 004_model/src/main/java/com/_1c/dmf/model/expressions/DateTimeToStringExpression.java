/*
 * Turns a date and time operand into text. The declared string type is fixed and does not depend
 * on the operand's types.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The text of a date and time.
 */
public final class DateTimeToStringExpression extends UnaryExpression {

    DateTimeToStringExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.string(0, true));
    }
}
