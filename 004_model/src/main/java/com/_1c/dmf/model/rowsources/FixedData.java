package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.ConstExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Rows of constants given in the model. A column's types are the union of its cells' types, and
 * it is nullable when a cell is.
 */
public class FixedData extends RowSourceWithColumns {

    private final ImmutableList<ConstExpression[]> data;

    FixedData(List<String> columns, List<ConstExpression[]> data) {
        super(columns, columnValues(columns, data).stream()
                        .map(cells -> cells.stream().map(ConstExpression::getTypes)
                                .reduce(DataTypeList::union).orElse(DataTypeList.typeList()))
                        .collect(Collectors.toList()),
                columnValues(columns, data).stream()
                        .map(cells -> cells.stream().anyMatch(ConstExpression::isNullable))
                        .collect(Collectors.toList()));
        this.data = ImmutableList.copyOf(data);
    }

    /**
     * The cells of each column. A row whose length differs from the column count throws
     * IllegalArgumentException.
     */
    private static List<List<ConstExpression>> columnValues(List<String> columns, List<ConstExpression[]> data) {
        data.forEach(row -> Preconditions.checkArgument(row.length == columns.size(),
                "Each row must have %s cells", columns.size()));
        return IntStream.range(0, columns.size())
                .mapToObj(i -> data.stream().map(row -> row[i]).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    public List<ConstExpression[]> getData() {
        return data;
    }
}
