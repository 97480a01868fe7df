package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Специализированный перебиратель, который рекурсивно собирает источники данных со связанными с ними sql-выражениями,
 * начиная с этого специального источника данных.
 * <p>
 * Класс является оболочкой класса {@link BaseSqlAggregator}, которая повторяет логику перебора результата sql-выражений
 * базового класса, но при этом вызывает агрегацию промежуточных результатов через {@link AbstractSqlSourceVisitor}.
 *
 * @param <T>  тип результата агрегации.
 */
public class SqlSourceAggregator<T> extends AbstractSqlSourceVisitor<T, T> {

    private final T identity;
    private final BinaryOperator<T> accumulator;

    public SqlSourceAggregator(final BaseSqlAggregator<T> sqlAggregator) {
        super(sqlAggregator);
        // Identity and accumulator are read once, here, and reused for the whole traversal.
        identity = sqlAggregator.getIdentity();
        accumulator = sqlAggregator.getAccumulator();
    }

    @Override
    protected T visitSqlSource(final T selectQuery, final List<SqlSource.ParamInfo> params) {
        // An SQL source contributes exactly its query's aggregate; its parameters add nothing.
        return selectQuery;
    }

    @Override
    protected T visitFilteredSource(final T visitedSource, final Predicate<IRow> filter) {
        return visitedSource;
    }

    @Override
    protected T visitFixedDataSource(final List<String> columns, final List<Object[]> data) {
        // Fixed data holds no SQL, so it contributes the identity.
        return identity;
    }

    @Override
    protected T visitJoinedSources(
            final JoinedSources.JoinType type,
            final T left,
            final T right,
            final Predicate<IRow> condition) {
        // The left result is always the first argument, which matters for an accumulator that is
        // not commutative.
        return accumulator.apply(left, right);
    }

    @Override
    protected T visitProjectionSource(
            final T visitedSource,
            final ImmutableMap<String, Function<IRow, Object>> columns) {
        return visitedSource;
    }

    @Override
    protected T visitRowNumeratorSource(
            final T visitedSource,
            final List<Function<IRow, Object>> window,
            final Function<IRow, Integer> startNumber) {
        return visitedSource;
    }

    @Override
    protected T visitSourceWithSubSources(final T visitedMainSource, final Map<UUID, T> visitedSubSources) {
        // The fold starts from the main result and takes sub-sources in map iteration order. With
        // main a and subs b, c it returns acc(acc(a, b), c); with no subs it returns a. Reading
        // the values triggers the lazy visit of each sub-source.
        return visitedSubSources.values().stream()
                .reduce(visitedMainSource, accumulator);
    }

}
