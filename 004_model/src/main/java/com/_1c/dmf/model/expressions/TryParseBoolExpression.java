package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The boolean value a text stands for, or null when it stands for none.
 */
public final class TryParseBoolExpression extends UnaryExpression {

    TryParseBoolExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.bool());
    }

    @Override
    public boolean isNullable() {
        return true;
    }
}
