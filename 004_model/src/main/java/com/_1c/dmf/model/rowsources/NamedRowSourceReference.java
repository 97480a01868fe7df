package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;

import java.util.List;

/**
 * Uses a named row source defined elsewhere by its name; it carries only the columns.
 */
public class NamedRowSourceReference extends NamedRowSource {

    NamedRowSourceReference(String name, List<String> columns, List<DataTypeList> columnTypes,
            List<Boolean> nullable) {
        super(name, columns, columnTypes, nullable);
    }
}
