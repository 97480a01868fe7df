package com._1c.dmf;

import com._1c.dmf.internal.sqlframework.JdbcSqlDataSource;
import com._1c.dmf.sqlframework.DbmsType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * A schema of its own on the test server (system property dmf.test.jdbcUrl), dropped on close; its data
 * source works in it.
 */
public final class TestSchema implements AutoCloseable {

    private final String baseUrl = System.getProperty("dmf.test.jdbcUrl",
            "jdbc:postgresql://localhost:5432/test?user=postgres");
    private final String name = "dmf_test_" + UUID.randomUUID().toString().replace("-", "");
    public final JdbcSqlDataSource dataSource;

    public TestSchema() throws SQLException {
        sql("CREATE SCHEMA " + name);
        dataSource = new JdbcSqlDataSource(baseUrl + (baseUrl.contains("?") ? "&" : "?") + "currentSchema=" + name,
                DbmsType.POSTGRESQL);
    }

    /**
     * Runs plain SQL (set-up and checks only) in the schema.
     */
    public void sql(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(baseUrl);
             Statement statement = connection.createStatement()) {
            statement.execute("SET search_path TO " + name + "; " + sql);
        }
    }

    @Override
    public void close() throws SQLException {
        sql("DROP SCHEMA " + name + " CASCADE");
    }
}
