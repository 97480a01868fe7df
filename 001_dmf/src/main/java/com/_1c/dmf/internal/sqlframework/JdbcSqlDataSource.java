package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.sqlframework.DbmsType;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com._1c.dmf.sqlframework.SqlExecutionException;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to the database of a JDBC URL, rendered for the given DBMS. Statements work in the default
 * schema of the connection (for PostgreSQL the first schema of the search path, e.g. the URL's
 * currentSchema).
 */
public class JdbcSqlDataSource implements ISqlDataSource {

    private final String jdbcUrl;
    private final SqlRenderer renderer;

    public JdbcSqlDataSource(String jdbcUrl, DbmsType dbmsType) {
        this.jdbcUrl = Preconditions.checkNotNull(jdbcUrl, "jdbcUrl must not be null");
        this.renderer = SqlRenderer.of(dbmsType);
    }

    @Override
    public ISqlConnection getSqlConnection() {
        return new JdbcSqlConnection(openConnection(), renderer);
    }

    @Override
    public IDatabaseIntrospection getIntrospection() {
        return new JdbcDatabaseIntrospection(this, renderer);
    }

    Connection openConnection() {
        try {
            return DriverManager.getConnection(jdbcUrl);
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage(), e);
        }
    }
}
