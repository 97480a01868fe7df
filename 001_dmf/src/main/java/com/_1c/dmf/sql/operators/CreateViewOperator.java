/*
 * Names a view and holds the SelectOperator that defines it; SqlOperators.createView rejects a
 * null name or query with NullPointerException.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;

/**
 * Создание представления по запросу.
 */
public class CreateViewOperator extends SqlOperator {

    private final SqlIdentifier name;
    private final SelectOperator select;

    CreateViewOperator(SqlIdentifier name, SelectOperator select) {
        this.name = name;
        this.select = select;
    }

    public SqlIdentifier getName() {
        return name;
    }

    public SelectOperator getSelect() {
        return select;
    }
}
