package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.SelectOperator;

import java.util.List;
import java.util.Map;

/**
 * Соединение с БД. Операторы выводятся в SQL диалекта СУБД, константы и параметры передаются связанными
 * значениями. Вне {@link #beginTransaction()}/{@link #commit()} каждый оператор фиксируется сразу. Все ошибки
 * непроверяемые ({@link SqlExecutionException}).
 */
public interface ISqlConnection extends AutoCloseable {

    /**
     * Выполняет запрос. Набор строк остается читаемым при выполнении других операторов и фиксации транзакции
     * в этом соединении.
     *
     * @param params  значения именованных параметров запроса
     *
     * @return набор строк; закрывает его вызывающий
     */
    ISqlRowSet executeQuery(SelectOperator selectQuery, Map<String, ConstantSqlExpression> params);

    void execute(SqlOperator operator);

    /**
     * Выполняет операторы по порядку; подряд идущие операторы с одинаковым текстом SQL идут одним пакетом.
     */
    void executeBatch(List<SqlOperator> operators);

    void beginTransaction();

    /**
     * Фиксирует транзакцию и возвращает соединение в режим автофиксации.
     */
    void commit();

    @Override
    void close();
}
