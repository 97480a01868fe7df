/*
 * Holds a constant reference to one row, a RefValue that pairs a table name with a row UUID. The
 * type is a reference to that one table. RefValue defines equals and hashCode over both fields, so
 * it acts as a value in sets, maps and the parts list.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A reference to one row of a table, given by the table's name and the row's id.
 */
public final class RefConstExpression extends ConstExpression {

    /**
     * Never null; both of its fields are checked in RefValue's own constructor.
     */
    private final RefValue refValue;

    RefConstExpression(RefValue refValue) {
        Preconditions.checkNotNull(refValue, "refValue must not be null");
        this.refValue = refValue;
    }

    public RefValue getRefValue() {
        return refValue;
    }

    @Override
    public DataTypeList getTypes() {
        // Only the table name shapes the type, so two rows of one table share it.
        return DataTypeList.typeList(DataType.refOne(refValue.getRefTableName()));
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(refValue);
    }

    /**
     * Immutable pair of table name and id, with equality by value.
     */
    public static final class RefValue {

        private final String refTableName;
        private final UUID id;

        public RefValue(String refTableName, UUID id) {
            Preconditions.checkNotNull(refTableName, "refTableName must not be null");
            Preconditions.checkNotNull(id, "id must not be null");
            this.refTableName = refTableName;
            this.id = id;
        }

        public String getRefTableName() {
            return refTableName;
        }

        public UUID getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof is false for null, so equals(null) returns false here.
            if (!(o instanceof RefValue)) return false;

            RefValue that = (RefValue) o;

            // Both parts must match: the same id under another table name is a different value.
            return refTableName.equals(that.refTableName) && id.equals(that.id);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal values have equal hash codes.
            return Objects.hash(refTableName, id);
        }

        @Override
        public String toString() {
            return refTableName + ":" + id;
        }
    }
}
