/*
 * Makes a fresh identifier for each row. It is typed as fixed 16-byte binary, the size of a UUID,
 * and is never nullable.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * A new UUID for each row, as 16 bytes.
 */
public final class CreateUUIDExpression extends Expression {

    CreateUUIDExpression() {
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.binary(16, false));
    }

    @Override
    public boolean isNullable() {
        return false;
    }
}
