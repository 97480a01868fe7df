/*
 * Reads the version stamp of the current row; it has no operand and has the rowVersion data type.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The row's version stamp.
 */
public final class RowVersionExpression extends Expression {

    RowVersionExpression() {
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.rowVersion());
    }

    @Override
    public boolean isNullable() {
        // Reported as non-null in every case.
        return false;
    }
}
