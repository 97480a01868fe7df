/*
 * Describes an expression that creates a reference id for the named table. Its type is always a
 * single REF SELF type for that table, and it never yields null. Two instances are equal when
 * their table names are equal, and the hash code follows the name.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

public final class CreateRefIdExpression extends Expression {

    private final String refTableName;

    /**
     * Package-private, so only code in the expressions package can create instances.
     */
    CreateRefIdExpression(String refTableName) {
        Preconditions.checkNotNull(refTableName, "refTableName must not be null");
        this.refTableName = refTableName;
    }

    public String getRefTableName() {
        return refTableName;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.refSelf(refTableName));
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public String toString() {
        return "createRefId(" + refTableName + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CreateRefIdExpression)) return false;

        CreateRefIdExpression that = (CreateRefIdExpression) o;

        // refTableName is never null, as the constructor checks it, so this call cannot throw
        // NullPointerException.
        return refTableName.equals(that.refTableName);
    }

    @Override
    public int hashCode() {
        return refTableName.hashCode();
    }
}
