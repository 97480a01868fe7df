/*
 * Shows a query as a row source whose columns copy the query's columns: names from each
 * QueryColumn, types and nullability from its expression.
 */
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.query.Query;
import com.google.common.base.Preconditions;

import java.util.stream.Collectors;

/**
 * The rows of a sub-query; its columns are the query's columns.
 */
public class QueryRowSource extends RowSourceWithColumns {

    private final Query query;

    QueryRowSource(Query query) {
        // checkNotNull returns its argument, so the null check runs inside the super call before
        // query is first used; the three streams walk the columns in the same order.
        super(Preconditions.checkNotNull(query, "query must not be null").getColumns().stream()
                        .map(Query.QueryColumn::getName).collect(Collectors.toList()),
                query.getColumns().stream().map(column -> column.getExpression().getTypes())
                        .collect(Collectors.toList()),
                query.getColumns().stream().map(column -> column.getExpression().isNullable())
                        .collect(Collectors.toList()));
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }
}
