package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The date and time a text stands for, or null when it stands for none.
 */
public final class TryParseDateTimeExpression extends UnaryExpression {

    TryParseDateTimeExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.dateTime());
    }

    @Override
    public boolean isNullable() {
        return true;
    }
}
