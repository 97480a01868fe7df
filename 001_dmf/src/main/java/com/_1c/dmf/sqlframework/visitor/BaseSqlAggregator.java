/*
 * Turns the visitor into a fold: every node combines its children's results with one accumulator,
 * and leaves return the identity value. A subclass that overrides a few handlers therefore gets
 * their contributions combined up the tree.
 */
package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition;
import com._1c.dmf.sql.expressions.LogicalSqlCondition;

import java.util.List;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Свертка sql запроса: каждый узел сворачивает результаты своих детей слева направо, начиная с
 * {@link #getIdentity() нейтрального значения}; листья дают нейтральное значение. Наследники переопределяют
 * обработку тех узлов, которые дают вклад в результат.
 *
 * @param <T> тип результата свертки
 */
public abstract class BaseSqlAggregator<T> extends AbstractSqlVisitor<T, T, T, T, T, T> {

    /**
     * Used as the reduce seed and as every leaf result, so it should leave any value unchanged
     * under the accumulator, for example 0 for addition.
     */
    private final T identity;
    private final BinaryOperator<T> accumulator;

    protected BaseSqlAggregator(T identity, BinaryOperator<T> accumulator) {
        this.identity = identity;
        this.accumulator = accumulator;
    }

    public T getIdentity() {
        return identity;
    }

    public BinaryOperator<T> getAccumulator() {
        return accumulator;
    }

    @Override
    protected T visitSelectOperator(List<T> items, @Nullable T from, @Nullable T where) {
        // Items come before FROM and WHERE, and absent clauses, which arrive as null, are dropped.
        // For example, take identity 0, accumulator Integer::sum and a subclass that returns 1 per
        // table. For SELECT x FROM a JOIN b ON c, the item gives 0, the join gives (1 + 1) + 0 =
        // 2, and the query gives 0 + 0 + 2 = 2.
        return Stream.concat(items.stream(), Stream.of(from, where))
                .filter(Objects::nonNull)
                .reduce(identity, accumulator);
    }

    @Override
    protected T visitSelectItem(T expression, SqlIdentifier alias) {
        return expression;
    }

    @Override
    protected T visitFromClause(T source) {
        return source;
    }

    @Override
    protected T visitTableReference(SqlIdentifier tableName, @Nullable SqlIdentifier alias) {
        return identity;
    }

    @Override
    protected T visitJoinedTableSource(T left, T right, T condition) {
        // Combines left, then right, then condition, an order that matters only for a
        // non-commutative accumulator.
        return accumulator.apply(accumulator.apply(left, right), condition);
    }

    @Override
    protected T visitConstant(@Nullable Object value) {
        return identity;
    }

    @Override
    protected T visitColumn(@Nullable SqlIdentifier table, SqlIdentifier column) {
        return identity;
    }

    @Override
    protected T visitParameter(String name) {
        return identity;
    }

    @Override
    protected T visitComparison(ComparisonSqlCondition.Operator operator, T left, T right) {
        return accumulator.apply(left, right);
    }

    @Override
    protected T visitLogical(LogicalSqlCondition.Operator operator, T left, T right) {
        return accumulator.apply(left, right);
    }
}
