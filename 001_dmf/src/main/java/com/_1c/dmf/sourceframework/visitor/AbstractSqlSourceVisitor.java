package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.SqlSource;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.visitor.AbstractSqlVisitor;

import java.util.List;

/**
 * Посетитель источников данных, основанных на SQL.
 *
 */
public abstract class AbstractSqlSourceVisitor<T, O> extends AbstractSourceVisitor<T> {

    private final AbstractSqlVisitor<?, ?, O, ?, ?, ?> sqlVisitor;

    protected AbstractSqlSourceVisitor(AbstractSqlVisitor<?, ?, O, ?, ?, ?> sqlVisitor) {
        this.sqlVisitor = sqlVisitor;
    }

    /**
     * This override is final, so SQL sources always pass through sqlVisitor first and subclasses
     * only ever see its result.
     */
    @Override
    protected final T visitSqlSource(final SelectOperator selectQuery, final List<SqlSource.ParamInfo> params) {
        // The cast is unchecked. If sqlVisitor returns something other than O, the
        // ClassCastException appears later, where the value is used as O.
        return visitSqlSource(sqlVisitor.visit(selectQuery), params);
    }

    /**
     * Возвращает результат обработки источника, полученного в результате выполнения запроса.
     *
     * @param selectQuery  результат обработки sql запроса, результат которого является источником, не {@code null}
     * @param params       sql параметры, не {@code null}
     *
     * @return результат обработки источника на основе запроса
     */
    protected abstract T visitSqlSource(O selectQuery, List<SqlSource.ParamInfo> params);
}
