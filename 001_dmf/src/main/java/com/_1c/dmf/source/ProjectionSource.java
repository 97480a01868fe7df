/*
 * Pairs a source with named column functions, each computing one value from a row of that source.
 * The map's type is a Guava ImmutableMap, and Sources.projectionSource rejects null arguments
 * before this package-private constructor runs.
 */
package com._1c.dmf.source;

import com.google.common.collect.ImmutableMap;

import java.util.function.Function;

/**
 * Вычисляемые колонки над строками первоначального источника; значения читаются колонками
 * {@link com._1c.dmf.source.columns.Column} по имени.
 */
public class ProjectionSource extends Source {

    private final Source source;
    private final ImmutableMap<String, Function<IRow, Object>> columns;

    ProjectionSource(Source source, ImmutableMap<String, Function<IRow, Object>> columns) {
        this.source = source;
        this.columns = columns;
    }

    public Source getSource() {
        return source;
    }

    public ImmutableMap<String, Function<IRow, Object>> getColumns() {
        return columns;
    }
}
