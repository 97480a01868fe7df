/*
 * Wraps the row source of a query, which is either a single table or a chain of joins.
 */
package com._1c.dmf.sql.operators;

/**
 * {@code FROM source}.
 */
public class FromClause {

    private final TableSource source;

    FromClause(TableSource source) {
        this.source = source;
    }

    public TableSource getSource() {
        return source;
    }
}
