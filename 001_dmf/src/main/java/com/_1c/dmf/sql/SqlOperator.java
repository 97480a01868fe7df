package com._1c.dmf.sql;

/**
 * Sql оператор (запрос или команда). Экземпляры создаются фабрикой
 * {@link com._1c.dmf.sql.operators.SqlOperators}.
 */
public abstract class SqlOperator {
}
