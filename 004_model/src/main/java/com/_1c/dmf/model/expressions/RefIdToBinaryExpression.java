/*
 * Turns a reference operand into the 16 bytes of its id, with nullability taken from the operand.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The 16 bytes of a reference's id.
 */
public final class RefIdToBinaryExpression extends UnaryExpression {

    RefIdToBinaryExpression(Expression operand) {
        super(operand);
    }

    @Override
    public DataTypeList getTypes() {
        // Sixteen bytes is the size of a UUID.
        return DataTypeList.typeList(DataType.binary(16, false));
    }
}
