/*
 * A NULL constant that still carries a type list, so it can stand where typed values are expected.
 * The types are its only part, so two nulls with different type lists are unequal.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * NULL of the given types.
 */
public final class NullConstExpression extends ConstExpression {

    private final DataTypeList types;

    NullConstExpression(DataTypeList types) {
        Preconditions.checkNotNull(types, "types must not be null");
        this.types = types;
    }

    @Override
    public DataTypeList getTypes() {
        return types;
    }

    @Override
    public boolean isNullable() {
        // Declared nullable, whatever its types.
        return true;
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(types);
    }
}
