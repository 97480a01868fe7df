package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * The value of the only column of a sub-query, null where it gives no row. A sub-query of more
 * columns throws IllegalArgumentException.
 */
public final class ScalarExpression extends Expression {

    private final QueryRowSource rowSource;

    ScalarExpression(QueryRowSource rowSource) {
        Preconditions.checkNotNull(rowSource, "rowSource must not be null");
        Preconditions.checkArgument(rowSource.getColumns().size() == 1, "Scalar sub-query must have one column");
        this.rowSource = rowSource;
    }

    public QueryRowSource getRowSource() {
        return rowSource;
    }

    @Override
    public DataTypeList getTypes() {
        return rowSource.getColumnTypes(rowSource.getColumns().get(0));
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(rowSource);
    }
}
