package com._1c.dmf.sql;

/**
 * Sql условие (WHERE, ON). Экземпляры создаются фабрикой {@link com._1c.dmf.sql.expressions.SqlExpressions}.
 */
public abstract class SqlCondition {
}
