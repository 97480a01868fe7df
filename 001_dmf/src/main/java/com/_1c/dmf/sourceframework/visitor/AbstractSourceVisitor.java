package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.FixedDataSource;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceWithSubSources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.sql.operators.SelectOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Перебирает источники данных.
 * <p>
 * Реализации данного класса задают методы распаковки результатов, которые возвращаются в результате визита на
 * различные подисточники. Абстрактный класс реализует логику перебора источников: метод {@link #visit(Source)}
 * применяет операцию {@link #visit(Source)} для всех подисточников переданного ему источника.
 *
 * @param <T> результат распаковки источника
 */
public abstract class AbstractSourceVisitor<T> {

    /**
     * Рекурсивно применяет посетителя ко всем источникам данных из переданного {@code source}.
     *
     * @param source  источник данных, не {@code null}
     *
     * @return результат распаковки переданного источника
     * @throws SourceException если посетитель пытается распаковывать некорректный/неизвестный источник данных
     */
    public T visit(final Source source) {
        // Null sources are rejected at every level of the recursion, not only at the root.
        Preconditions.checkNotNull(source, "source must not be null");

        // The first matching instanceof wins, so if one source type extends another, the order of
        // these branches decides which callback runs.
        if (source instanceof FilteredSource) {
            FilteredSource filteredSource = (FilteredSource) source;
            // Children are visited before their parent, so each callback receives
            // already-processed results rather than raw sources.
            return visitFilteredSource(
                    visit(filteredSource.getSource()),
                    filteredSource.getFilter());
        } else if (source instanceof FixedDataSource) {
            FixedDataSource fixedDataSource = (FixedDataSource) source;
            // FixedDataSource and SqlSource are leaves; their branches make no recursive visit.
            return visitFixedDataSource(
                    fixedDataSource.getColumns(),
                    fixedDataSource.getData());
        } else if (source instanceof JoinedSources) {
            JoinedSources joinedSources = (JoinedSources) source;
            // Java evaluates arguments left to right, so the left source is fully visited before
            // the right one. This matters to visitors with side effects.
            return visitJoinedSources(
                    joinedSources.getType(),
                    visit(joinedSources.getLeft()),
                    visit(joinedSources.getRight()),
                    joinedSources.getCondition());
        } else if (source instanceof ProjectionSource) {
            ProjectionSource projectionSource = (ProjectionSource) source;
            return visitProjectionSource(
                    visit(projectionSource.getSource()),
                    projectionSource.getColumns());
        } else if (source instanceof RowNumeratorSource) {
            RowNumeratorSource rowNumeratorSource = (RowNumeratorSource) source;
            return visitRowNumeratorSource(
                    visit(rowNumeratorSource.getSource()),
                    rowNumeratorSource.getWindow(),
                    rowNumeratorSource.getStartNumber());
        } else if (source instanceof SourceWithSubSources) {
            SourceWithSubSources sourceWithSubSources = (SourceWithSubSources) source;
            return visitSourceWithSubSources(
                    visit(sourceWithSubSources.getMainSource()),
                    Maps.transformValues(sourceWithSubSources.getSubSources(), this::visit));
        } else if (source instanceof SqlSource) {
            SqlSource sqlSource = (SqlSource) source;
            // The query is passed unprocessed; AbstractSqlSourceVisitor runs it through its SQL
            // visitor before subclasses see it.
            return visitSqlSource(
                    sqlSource.getSelectQuery(),
                    sqlSource.getParams());
        }
        // Any Source subtype not matched above ends here, naming both the visitor class and the
        // source class.
        throw new SourceException(IMessagesList.Messages.unsupported_source(getClass(), source.getClass()));
    }

    /**
     * Возвращает результат обработки источника-фильтра, {@link FilteredSource}.
     *
     * @param filteredSource  результат обработки {@link FilteredSource#getSource() первоначального источника},
     *                        не {@code null}
     * @param filter          условие фильтрации, не {@code null}
     *
     * @return результат обработки источника-фильтра
     */
    protected abstract T visitFilteredSource(T filteredSource, Predicate<IRow> filter);

    /**
     * Возвращает результат обработки источника с фиксированным набором строк, {@link
     * FixedDataSource FixedDataSource}.
     *
     * @param columns  имена колонок, не {@code null}
     * @param data     данные, не {@code null}
     *
     * @return результат обработки источника с фиксированным набором строк
     */
    protected abstract T visitFixedDataSource(List<String> columns, List<Object[]> data);

    /**
     * Возвращает результат обработки источника, полученного в результате соединения двух источников,
     * {@code JoinedSources}.
     *
     * @param type    тип соединения, не {@code null}
     * @param left    результат обработки левого источника, не {@code null}
     * @param right   результат обработки правого источника, не {@code null}
     * @param condition  условие соединения, не {@code null}
     *
     * @return результат обработки правого и левого источников данных
     */
    protected abstract T visitJoinedSources(
            JoinedSources.JoinType type,
            T left,
            T right,
            Predicate<IRow> condition);

    /**
     * Возвращает результат обработки источника данных с колонками, {@link ProjectionSource}.
     *
     * @param sourceWithColumns  результат обработки {@link ProjectionSource#getSource() первоначального источника},
     *                           не {@code null}
     * @param columns            колонки, не {@code null}
     *
     * @return результат обработки источника с колонками
     */
    protected abstract T visitProjectionSource(T sourceWithColumns, ImmutableMap<String, Function<IRow, Object>> columns);

    /**
     * Возвращает результат обработки источника данных с разделением на окна и нумерацией строк,
     * {@link RowNumeratorSource}.
     *
     * @param sourceWithRowNumbers  результат обработки {@link RowNumeratorSource#getSource() первоначального
     *                              источника}, не {@code null}
     * @param window                параметры окна, не {@code null}
     * @param startNumber           стартовый номер в окне, не {@code null}
     *
     * @return результат обработки источника с разделением на окна и нумерацией строк
     */
    protected abstract T visitRowNumeratorSource(
            T sourceWithRowNumbers,
            List<Function<IRow, Object>> window,
            Function<IRow, Integer> startNumber);

    /**
     * Возвращает результат обработки источника с подисточниками данных,
     * {@link SourceWithSubSources}.
     *
     * @param sourceWithSubSources  результат обработки {@link SourceWithSubSources#getMainSource() первоначального
     *                              источника}, не {@code null}
     * @param subSources            результат обработки {@link SourceWithSubSources#getSubSources() подисточников},
     *                              не {@code null}
     *
     * @return  результат обработки источника с подисточниками данных
     */
    protected abstract T visitSourceWithSubSources(T sourceWithSubSources, Map<UUID, T> subSources);

    /**
     * Возвращает результат обработки источника, полученного в результате выполнения запроса,
     * {@link SqlSource}.
     *
     * @param selectQuery  sql запрос, результат которого является источником, не {@code null}
     * @param params       sql параметры, не {@code null}
     *
     * @return результат обработки источника на основе запроса
     */
    protected abstract T visitSqlSource(SelectOperator selectQuery, List<SqlSource.ParamInfo> params);
}
