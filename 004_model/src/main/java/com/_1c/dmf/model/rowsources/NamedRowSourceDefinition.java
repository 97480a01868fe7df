/*
 * Gives a row source with columns a name and takes over its column names, types and nullability in
 * the same column order.
 */
package com._1c.dmf.model.rowsources;

import java.util.stream.Collectors;

/**
 * Gives a row source a name; it has the columns of that source.
 */
public class NamedRowSourceDefinition extends NamedRowSource {

    private final RowSourceWithColumns rowSource;

    NamedRowSourceDefinition(String name, RowSourceWithColumns rowSource) {
        // Types and nullability are read once, per column name and in column order, so the three
        // lists passed up stay in step.
        super(name, rowSource.getColumns(),
                rowSource.getColumns().stream().map(rowSource::getColumnTypes).collect(Collectors.toList()),
                rowSource.getColumns().stream().map(rowSource::isNullable).collect(Collectors.toList()));
        this.rowSource = rowSource;
    }

    public RowSourceWithColumns getRowSource() {
        return rowSource;
    }
}
