package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;

/**
 * Объекты схемы БД по умолчанию. Каждый вызов читает каталог БД заново.
 */
public interface IDatabaseIntrospection {

    /**
     * @return таблицы (без представлений) с колонками в порядке их следования
     */
    Iterable<CreateTableOperator> getTables();

    /**
     * @return индексы с упорядоченными колонками ключа, признаками уникальности и кластерности
     */
    Iterable<CreateIndexOperator> getIndexes();

    Iterable<String> getViewNames();
}
