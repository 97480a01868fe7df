package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A row source with named columns, each of known types and nullability. Column names are unique,
 * and a name the source lacks throws IllegalArgumentException.
 */
public abstract class RowSourceWithColumns extends RowSource {

    private final ImmutableList<String> columns;
    private final ImmutableMap<String, DataTypeList> columnTypes;
    private final ImmutableMap<String, Boolean> nullable;

    /**
     * Parallel lists: columnTypes.get(i) and nullable.get(i) describe columns.get(i).
     */
    RowSourceWithColumns(List<String> columns, List<DataTypeList> columnTypes, List<Boolean> nullable) {
        Preconditions.checkArgument(columnTypes.size() == columns.size() && nullable.size() == columns.size(),
                "There must be one type list and one nullability per column");
        ImmutableMap.Builder<String, DataTypeList> types = ImmutableMap.builder();
        ImmutableMap.Builder<String, Boolean> nullability = ImmutableMap.builder();
        for (int i = 0; i < columns.size(); i++) {
            types.put(columns.get(i), columnTypes.get(i));
            nullability.put(columns.get(i), nullable.get(i));
        }
        this.columns = ImmutableList.copyOf(columns);
        this.columnTypes = types.buildOrThrow();
        this.nullable = nullability.buildOrThrow();
    }

    public List<String> getColumns() {
        return columns;
    }

    public DataTypeList getColumnTypes(String column) {
        Preconditions.checkArgument(columnTypes.containsKey(column), "Row source has no column %s", column);
        return columnTypes.get(column);
    }

    public boolean isNullable(String column) {
        Preconditions.checkArgument(nullable.containsKey(column), "Row source has no column %s", column);
        return nullable.get(column);
    }

    /**
     * One query column per column of this source, of the same name, that passes its value on.
     */
    public List<Query.QueryColumn> columnsToQuery() {
        return columns.stream().map(column -> Queries.column(column, Expressions.column(this, column)))
                .collect(Collectors.toList());
    }
}
