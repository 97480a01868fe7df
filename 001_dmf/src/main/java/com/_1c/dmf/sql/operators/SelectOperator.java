/*
 * Holds a SELECT made of a non-empty item list, an optional FROM clause and an optional WHERE
 * condition.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlCondition;
import com._1c.dmf.sql.SqlOperator;

import java.util.List;

import javax.annotation.Nullable;

/**
 * {@code SELECT items [FROM from] [WHERE where]}. Метки колонок результата - псевдонимы элементов.
 */
public class SelectOperator extends SqlOperator {

    /**
     * SqlOperators.select throws IllegalArgumentException for an empty list and stores an
     * immutable copy, so a query built there has at least one item.
     */
    private final List<SelectItem> items;
    private final FromClause from;
    /**
     * Null means there is no WHERE; AbstractSqlVisitor then passes null for it as well.
     */
    private final SqlCondition where;

    SelectOperator(List<SelectItem> items, @Nullable FromClause from, @Nullable SqlCondition where) {
        this.items = items;
        this.from = from;
        this.where = where;
    }

    public List<SelectItem> getItems() {
        return items;
    }

    @Nullable
    public FromClause getFrom() {
        return from;
    }

    @Nullable
    public SqlCondition getWhere() {
        return where;
    }
}
