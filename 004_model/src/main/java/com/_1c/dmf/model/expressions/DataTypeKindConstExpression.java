/*
 * A constant holding a data type kind. Whatever the kind, the value is typed as one-byte binary,
 * the tag form. It is never nullable, through ConstExpression.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * A type kind, stored as the one-byte type tag of a field of several types.
 */
public final class DataTypeKindConstExpression extends ConstExpression {

    private final DataTypeKind dataTypeKind;

    DataTypeKindConstExpression(DataTypeKind dataTypeKind) {
        Preconditions.checkNotNull(dataTypeKind, "dataTypeKind must not be null");
        this.dataTypeKind = dataTypeKind;
    }

    public DataTypeKind getDataTypeKind() {
        return dataTypeKind;
    }

    @Override
    public DataTypeList getTypes() {
        // The type does not vary with the kind: every kind constant is binary(1, false).
        return DataTypeList.typeList(DataType.binary(1, false));
    }

    @Override
    List<?> parts() {
        // The kind alone forms the parts, so constants of different kinds differ.
        return Collections.singletonList(dataTypeKind);
    }
}
