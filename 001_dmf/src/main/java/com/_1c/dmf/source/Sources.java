/*
 * Static factory for every Source kind; outside this package it is the way to get sources, since
 * their constructors are package-private. Each method null-checks single-object arguments with
 * Preconditions.checkNotNull, which throws NullPointerException. Lists and maps are copied into
 * Guava immutable collections, which also reject null elements, so later changes to a caller's
 * list or map do not reach the source. projectionSource is the exception: it stores the given
 * ImmutableMap as is.
 */
package com._1c.dmf.source;

import com._1c.dmf.sql.operators.SelectOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Фабрика источников данных.
 */
public final class Sources {

    private Sources() {
    }

    public static Source filteredSource(Source source, Predicate<IRow> filter) {
        return new FilteredSource(Preconditions.checkNotNull(source), Preconditions.checkNotNull(filter));
    }

    public static Source fixedDataSource(List<String> columns, List<Object[]> data) {
        // Copies only the outer lists; the Object[] rows themselves stay shared with the caller.
        return new FixedDataSource(ImmutableList.copyOf(columns), ImmutableList.copyOf(data));
    }

    public static Source joinedSources(JoinedSources.JoinType type, Source left, Source right,
            Predicate<IRow> condition) {
        return new JoinedSources(Preconditions.checkNotNull(type), Preconditions.checkNotNull(left),
                Preconditions.checkNotNull(right), Preconditions.checkNotNull(condition));
    }

    public static Source projectionSource(Source source, ImmutableMap<String, Function<IRow, Object>> columns) {
        return new ProjectionSource(Preconditions.checkNotNull(source), Preconditions.checkNotNull(columns));
    }

    public static Source rowNumerator(Source source, List<Function<IRow, Object>> window,
            Function<IRow, Integer> startNumber) {
        return new RowNumeratorSource(Preconditions.checkNotNull(source), ImmutableList.copyOf(window),
                Preconditions.checkNotNull(startNumber));
    }

    /**
     * The map is copied, so a lazy view (as AbstractSourceVisitor hands over) is read once here.
     */
    public static Source sourceWithSubSources(Source mainSource, Map<UUID, Source> subSources) {
        return new SourceWithSubSources(Preconditions.checkNotNull(mainSource), ImmutableMap.copyOf(subSources));
    }

    public static Source sqlSource(SelectOperator selectQuery, List<SqlSource.ParamInfo> params) {
        return new SqlSource(Preconditions.checkNotNull(selectQuery), ImmutableList.copyOf(params));
    }
}
