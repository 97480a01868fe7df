/*
 * Computes one numeric hash from an ordered list of dimensions, where each DimHashInfo pairs a
 * dimension expression with a skipIfNull flag. Expressions.dimensionsHash copies the caller's list
 * into the ImmutableList held here. That list is the whole of parts, so two hashes are equal only
 * when they have the same dimensions with the same flags in the same order.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * A hash of the values of a register's dimensions, in their given order.
 */
public final class DimensionsHashExpression extends Expression {

    private final ImmutableList<DimHashInfo> dimensions;

    DimensionsHashExpression(ImmutableList<DimHashInfo> dimensions) {
        Preconditions.checkNotNull(dimensions, "dimensions must not be null");
        this.dimensions = dimensions;
    }

    public ImmutableList<DimHashInfo> getDimensions() {
        return dimensions;
    }

    @Override
    public DataTypeList getTypes() {
        // The type is one fixed numeric type, whatever types the dimensions have.
        return DataTypeList.typeList(DataType.numeric(10));
    }

    @Override
    public boolean isNullable() {
        // The node declares a non-null result even where the dimensions themselves are nullable.
        return false;
    }

    @Override
    List<?> parts() {
        return dimensions;
    }

    /**
     * One dimension of the hash; skipIfNull leaves the dimension out of the hash where its value
     * is null.
     */
    public static final class DimHashInfo {

        private final Expression dimensionExpression;
        private final boolean skipIfNull;

        DimHashInfo(Expression dimensionExpression, boolean skipIfNull) {
            Preconditions.checkNotNull(dimensionExpression, "dimensionExpression must not be null");
            this.dimensionExpression = dimensionExpression;
            this.skipIfNull = skipIfNull;
        }

        public Expression getDimensionExpression() {
            return dimensionExpression;
        }

        public boolean isSkipIfNull() {
            return skipIfNull;
        }

        @Override
        public boolean equals(Object o) {
            // Two entries are equal when both the flag and the dimension are equal, so the outer
            // node's list comparison works by value.
            return this == o || o instanceof DimHashInfo && skipIfNull == ((DimHashInfo) o).skipIfNull
                    && dimensionExpression.equals(((DimHashInfo) o).dimensionExpression);
        }

        @Override
        public int hashCode() {
            // Hashes the same two values that equals compares, so equal entries always get equal
            // hash codes.
            return Arrays.asList(dimensionExpression, skipIfNull).hashCode();
        }

        @Override
        public String toString() {
            return dimensionExpression + (skipIfNull ? " skip if null" : "");
        }
    }
}
