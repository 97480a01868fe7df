/*
 * Counts rows. The node takes no operand, is always typed as a ten-digit number and is never
 * nullable.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The number of rows.
 */
public final class CountExpression extends Expression {

    CountExpression() {
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.numeric(10));
    }

    @Override
    public boolean isNullable() {
        return false;
    }
}
