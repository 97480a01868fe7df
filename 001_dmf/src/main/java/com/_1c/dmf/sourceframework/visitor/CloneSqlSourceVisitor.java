/*
 * Rebuilds a source tree node by node. The base visitor visits the child sources first, and each
 * hook here builds a new node through the Sources factory from the cloned children. Filters,
 * conditions and column functions are handed on as the same objects. SQL sources differ: their
 * select query first goes through CloneSqlVisitor, and the result is wrapped again with the
 * original parameter list.
 */
package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.visitor.AbstractSqlVisitor;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Клонирует источник данных со вложенными sql-выражениями, начиная с этого специального источника данных;
 * возвращает копию первоначального источника данных, которая состоит из вновь созданных объектов.
 * <p>
 * Класс является оболочкой класса {@link CloneSqlVisitor}, которая повторяет логику перебора источников данных
 * базового класса, но при этом вызывает клонирование sql-выражений с помощью {@link AbstractSqlSourceVisitor}.
 */
public class CloneSqlSourceVisitor extends AbstractSqlSourceVisitor<Source, SqlOperator> {
    /**
     * The raw cast lets CloneSqlVisitor fill the AbstractSqlVisitor slot whose output type is
     * SqlOperator. Generics are not checked here, so each result of visiting a query reaches
     * visitSqlSource typed only as SqlOperator.
     */
    public CloneSqlSourceVisitor(CloneSqlVisitor cloneSqlVisitor) {
        super((AbstractSqlVisitor) cloneSqlVisitor);
    }

    @Override
    protected Source visitFilteredSource(Source filteredSource, Predicate<IRow> filter) {
        return Sources.filteredSource(filteredSource, filter);
    }

    @Override
    protected Source visitFixedDataSource(List<String> columns, List<Object[]> data) {
        // Column names and rows are passed on unchanged; this method copies nothing, and only
        // Sources.fixedDataSource decides whether they are copied.
        return Sources.fixedDataSource(columns, data);
    }

    @Override
    protected Source visitJoinedSources(JoinedSources.JoinType type, Source left, Source right, Predicate<IRow> condition) {
        // Both sides were already cloned by the recursive visit before this call; the join type
        // and condition are reused as given.
        return Sources.joinedSources(type, left, right, condition);
    }

    @Override
    protected Source visitProjectionSource(Source sourceWithColumns, ImmutableMap<String, Function<IRow, Object>> columns) {
        return Sources.projectionSource(sourceWithColumns, columns);
    }

    @Override
    protected Source visitRowNumeratorSource(Source sourceWithRowNumbers, List<Function<IRow, Object>> window, Function<IRow, Integer> startNumber) {
        return Sources.rowNumerator(sourceWithRowNumbers, window, startNumber);
    }

    @Override
    protected Source visitSourceWithSubSources(Source sourceWithSubSources, Map<UUID, Source> subSources) {
        // Each value in subSources is the clone the base visitor made for that id; the ids
        // themselves are kept.
        return Sources.sourceWithSubSources(sourceWithSubSources, subSources);
    }

    @Override
    protected Source visitSqlSource(SqlOperator selectQuery, List<SqlSource.ParamInfo> params) {
        // The cast works only if CloneSqlVisitor returns a SelectOperator for a SelectOperator
        // input; any other result raises ClassCastException.
        return Sources.sqlSource((SelectOperator) selectQuery, params);
    }
}
