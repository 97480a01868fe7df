package com._1c.dmf.sqlframework;

/**
 * СУБД, для которой выводится SQL.
 */
public enum DbmsType {
    POSTGRESQL,
    MSSQL
}
