/*
 * The constant Undefined; it has no fields, and its type list holds only the undefined data type.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The value Undefined.
 */
public final class UndefinedConstExpression extends ConstExpression {

    UndefinedConstExpression() {
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.undefined());
    }
}
