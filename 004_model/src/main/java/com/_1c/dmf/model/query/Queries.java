/*
 * Builds Query objects through static helpers so that code reads like SQL text. Each select
 * overload fills in the parts it is not given: null for WHERE and HAVING, and an empty list for
 * GROUP BY. All of them end in the five-argument select, the only place here that calls the Query
 * constructor. column wraps a name and an expression, and columns and groupBy turn their arguments
 * into lists.
 */
package com._1c.dmf.model.query;

import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Factory methods of queries. from, where and having return their argument; they only make a
 * query read as select(columns, from(...), where(...)).
 */
public final class Queries {

    /**
     * Only static helpers; no instances.
     */
    private Queries() {
    }

    public static QueryColumn column(String name, Expression expression) {
        return new QueryColumn(name, expression);
    }

    /**
     * Arrays.asList is a fixed-size view over the varargs array; Query copies it, so a built query
     * keeps the columns it was given.
     */
    public static List<QueryColumn> columns(QueryColumn... columns) {
        return Arrays.asList(columns);
    }

    public static RowSource from(RowSource rowSource) {
        return rowSource;
    }

    public static BooleanExpression where(BooleanExpression condition) {
        return condition;
    }

    public static BooleanExpression having(BooleanExpression condition) {
        return condition;
    }

    /**
     * Copied into an immutable list, so later changes to the caller's list do not reach the GROUP
     * BY; Guava rejects a null element with NullPointerException.
     */
    public static List<Expression> groupBy(List<? extends Expression> expressions) {
        return ImmutableList.copyOf(expressions);
    }

    /**
     * No WHERE, GROUP BY or HAVING.
     */
    public static Query select(List<QueryColumn> columns, RowSource from) {
        return select(columns, from, null, Collections.emptyList(), null);
    }

    /**
     * A bare null as the third argument fits this overload and the groupBy overload alike, so Java
     * rejects the call as ambiguous; cast it or use the five-argument form.
     */
    public static Query select(List<QueryColumn> columns, RowSource from, BooleanExpression where) {
        return select(columns, from, where, Collections.emptyList(), null);
    }

    /**
     * GROUP BY without WHERE or HAVING.
     */
    public static Query select(List<QueryColumn> columns, RowSource from, List<Expression> groupBy) {
        return select(columns, from, null, groupBy, null);
    }

    public static Query select(List<QueryColumn> columns, RowSource from, BooleanExpression where,
            List<Expression> groupBy) {
        return select(columns, from, where, groupBy, null);
    }

    public static Query select(List<QueryColumn> columns, RowSource from, List<Expression> groupBy,
            BooleanExpression having) {
        return select(columns, from, null, groupBy, having);
    }

    /**
     * where and having may be null; columns and groupBy may not, because Query copies them with
     * ImmutableList.copyOf, which throws NullPointerException for a null list or element.
     */
    public static Query select(List<QueryColumn> columns, RowSource from, @Nullable BooleanExpression where,
            List<Expression> groupBy, @Nullable BooleanExpression having) {
        return new Query(columns, from, where, groupBy, having);
    }
}
