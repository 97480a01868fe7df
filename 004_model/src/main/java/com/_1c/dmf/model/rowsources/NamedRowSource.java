package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * A row source with a name: a definition, or a reference that uses a definition by its name.
 */
public abstract class NamedRowSource extends RowSourceWithColumns {

    private final String name;

    NamedRowSource(String name, List<String> columns, List<DataTypeList> columnTypes, List<Boolean> nullable) {
        super(columns, columnTypes, nullable);
        Preconditions.checkNotNull(name, "name must not be null");
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
