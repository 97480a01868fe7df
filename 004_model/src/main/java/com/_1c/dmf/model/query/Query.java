/*
 * Holds one query: named output columns, the row source they read from, an optional WHERE
 * condition, GROUP BY expressions and an optional HAVING condition. The package-private
 * constructor is reached through Queries.select. It copies both lists into immutable ones, so the
 * getters hand out lists that callers cannot change.
 */
package com._1c.dmf.model.query;

import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A query: named columns computed from the rows of a row source, with optional WHERE, GROUP BY
 * and HAVING parts.
 */
public final class Query {

    private final ImmutableList<QueryColumn> columns;
    private final RowSource from;
    /**
     * Null when the query has no WHERE; getWhere returns it as is.
     */
    private final BooleanExpression where;
    /**
     * An empty list, never null, stands for no GROUP BY.
     */
    private final ImmutableList<Expression> groupBy;
    /**
     * Null when the query has no HAVING; getHaving returns it as is.
     */
    private final BooleanExpression having;

    Query(List<QueryColumn> columns, RowSource from, @Nullable BooleanExpression where, List<Expression> groupBy,
            @Nullable BooleanExpression having) {
        // Only from is checked by name; a null columns or groupBy list fails with
        // NullPointerException in ImmutableList.copyOf below.
        Preconditions.checkNotNull(from, "from must not be null");
        // The copy cuts the link to the caller's list, so later changes to it do not alter the
        // query.
        this.columns = ImmutableList.copyOf(columns);
        this.from = from;
        this.where = where;
        this.groupBy = ImmutableList.copyOf(groupBy);
        this.having = having;
    }

    public List<QueryColumn> getColumns() {
        return columns;
    }

    public RowSource getFrom() {
        return from;
    }

    @Nullable
    public BooleanExpression getWhere() {
        return where;
    }

    /**
     * Empty, never null, when the query has no GROUP BY.
     */
    public List<Expression> getGroupBy() {
        return groupBy;
    }

    @Nullable
    public BooleanExpression getHaving() {
        return having;
    }

    /**
     * One output column, its name and the expression computing it; QueryRowSource takes its column
     * names from the names and its types and nullability from the expressions.
     */
    public static final class QueryColumn {

        private final String name;
        private final Expression expression;

        /**
         * Package-private, so code outside this package makes columns through Queries.column.
         */
        QueryColumn(String name, Expression expression) {
            Preconditions.checkNotNull(name, "name must not be null");
            Preconditions.checkNotNull(expression, "expression must not be null");
            this.name = name;
            this.expression = expression;
        }

        public String getName() {
            return name;
        }

        public Expression getExpression() {
            return expression;
        }
    }
}
