package com._1c.dmf.sql;

/**
 * Sql выражение. Экземпляры создаются фабрикой {@link com._1c.dmf.sql.expressions.SqlExpressions}.
 */
public abstract class SqlExpression {
}
