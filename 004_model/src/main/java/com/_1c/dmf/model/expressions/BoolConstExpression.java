/*
 * A boolean constant typed as bool. It is never nullable, because ConstExpression fixes isNullable
 * to false.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

import java.util.Collections;
import java.util.List;

/**
 * A boolean constant.
 */
public final class BoolConstExpression extends ConstExpression {

    private final boolean boolValue;

    BoolConstExpression(boolean boolValue) {
        this.boolValue = boolValue;
    }

    public boolean getBoolValue() {
        return boolValue;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.bool());
    }

    @Override
    List<?> parts() {
        // The boxed value alone forms the parts, so the true and false constants differ.
        return Collections.singletonList(boolValue);
    }
}
