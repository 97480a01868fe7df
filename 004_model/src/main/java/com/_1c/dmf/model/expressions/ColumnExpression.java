/*
 * Reads a named column of a row source. The name is checked against the source's columns when the
 * node is made, and type and nullability are then looked up on the source by that name.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * The value of a named column of a row source. A name that the row source lacks throws
 * IllegalArgumentException.
 */
public final class ColumnExpression extends Expression {

    private final RowSourceWithColumns rowSource;
    private final String columnName;

    ColumnExpression(RowSourceWithColumns rowSource, String columnName) {
        Preconditions.checkNotNull(rowSource, "rowSource must not be null");
        Preconditions.checkNotNull(columnName, "columnName must not be null");
        // Because the name is checked here, getTypes and isNullable can pass it straight to the
        // row source. A source with columns a and b rejects "c" with "Row source has no column c".
        Preconditions.checkArgument(rowSource.getColumns().contains(columnName), "Row source has no column %s",
                columnName);
        this.rowSource = rowSource;
        this.columnName = columnName;
    }

    public RowSourceWithColumns getRowSource() {
        return rowSource;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public DataTypeList getTypes() {
        // The row source is asked on each call; the types are not cached in this node.
        return rowSource.getColumnTypes(columnName);
    }

    @Override
    public boolean isNullable() {
        return rowSource.isNullable(columnName);
    }

    @Override
    List<?> parts() {
        return Arrays.asList(rowSource, columnName);
    }
}
