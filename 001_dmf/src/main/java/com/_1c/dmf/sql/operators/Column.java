package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;

/**
 * Колонка таблицы: имя и определение на языке СУБД (тип и {@code NOT NULL}), например
 * {@code numeric(10,2) NOT NULL}.
 */
public class Column {

    private final SqlIdentifier name;
    private final String definition;

    Column(SqlIdentifier name, String definition) {
        this.name = name;
        this.definition = definition;
    }

    public SqlIdentifier getName() {
        return name;
    }

    public String getDefinition() {
        return definition;
    }
}
