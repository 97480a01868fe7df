package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The date part of a date and time: the time set to midnight.
 */
public final class DateExpression extends UnaryExpression {

    DateExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.dateTime());
    }
}
