/*
 * Turns a Source description into a tree of engines by visiting it. Each visit method receives its
 * children already turned into engines and wraps them in the matching engine. SQL sources get the
 * connection given at construction. createRowSet visits the source and asks the resulting root
 * engine for a row set with no external row.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.sourceframework.ISourceProcessor;
import com._1c.dmf.sourceframework.visitor.AbstractSourceVisitor;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Обработчик источников, строящий по источнику движок для получения набора строк.
 */
public class SourceProcessor
        extends AbstractSourceVisitor<ISourceEngine>
        implements ISourceProcessor
{
    private final ISqlConnection sqlConnection;

    SourceProcessor(ISqlConnection sqlConnection)
    {
        Preconditions.checkNotNull(sqlConnection, "sqlConnection must not be null");
        this.sqlConnection = sqlConnection;
    }

    @Override
    protected ISourceEngine visitFilteredSource(ISourceEngine visitedSource, Predicate<IRow> filter)
    {
        return new FilteredSourceEngine(filter, visitedSource);
    }

    @Override
    protected ISourceEngine visitFixedDataSource(List<String> columns, List<Object[]> data)
    {
        // ImmutableList.copyOf copies the lists but not the arrays inside them, so the rows share
        // those arrays. It also throws NullPointerException on a null entry.
        return new FixedDataSourceEngine(ImmutableList.copyOf(columns), ImmutableList.copyOf(data));
    }

    @Override
    protected ISourceEngine visitJoinedSources(JoinedSources.JoinType type, ISourceEngine visitedLeft,
            ISourceEngine visitedRight, Predicate<IRow> condition)
    {
        return new JoinedSourcesEngine(type, visitedLeft, visitedRight, condition);
    }

    @Override
    protected ISourceEngine visitProjectionSource(ISourceEngine visitedSource,
            ImmutableMap<String, Function<IRow, Object>> columns)
    {
        return new ProjectionSourceEngine(visitedSource, columns);
    }

    @Override
    protected ISourceEngine visitRowNumeratorSource(ISourceEngine visitedSource, List<Function<IRow, Object>> windows,
            Function<IRow, Integer> startNumber)
    {
        return new RowNumeratorEngine(visitedSource, windows, startNumber);
    }

    @Override
    protected ISourceEngine visitSourceWithSubSources(ISourceEngine visitedMainSource,
            Map<UUID, ISourceEngine> visitedSubSources)
    {
        return new SourceWithSubSourcesEngine(visitedMainSource, visitedSubSources);
    }

    @Override
    protected ISourceEngine visitSqlSource(SelectOperator selectQuery, List<SqlSource.ParamInfo> params)
    {
        // Params are copied into an immutable list, which rejects null entries.
        return new SqlSourceEngine(this.sqlConnection, selectQuery, ImmutableList.copyOf(params));
    }

    @Override
    public IRowSet createRowSet(Source source)
    {
        // The null external row marks the top level. The filter, join, projection and numbering
        // engines pass the external row they receive unchanged to their child engines.
        return visit(source).getRowSet(null);
    }

}
