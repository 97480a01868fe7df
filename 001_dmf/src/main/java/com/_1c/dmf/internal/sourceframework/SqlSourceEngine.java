package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Обработчик источника данных, полученного в результате выполнения sql запроса.
 *
 */
public class SqlSourceEngine implements ISourceEngine {

    private final ISqlConnection sqlConnection;
    private final SelectOperator selectQuery;
    private final ImmutableList<SqlSource.ParamInfo> params;

    /**
     * Инициализирует обработчик источника, полученного в результате выполнения sql запроса.
     *
     * @param sqlConnection   соединение с БД, не {@code null}
     * @param selectQuery  sql запрос, не {@code null}
     * @param params  соответствие {@link SqlSource.ParamInfo параметров} в источнике и параметров
     *                в sql запросе, не {@code null}
     */
    SqlSourceEngine(final ISqlConnection sqlConnection,
            final SelectOperator selectQuery,
            final ImmutableList<SqlSource.ParamInfo> params) {
        Preconditions.checkNotNull(sqlConnection, "sqlConnection must not be null");
        Preconditions.checkNotNull(selectQuery, "selectQuery must not be null");
        Preconditions.checkNotNull(params, "params must not be null");
        this.sqlConnection = sqlConnection;
        this.selectQuery = selectQuery;
        this.params = params;
    }

    @Override
    public IRowSet getRowSet(@Nullable final IRow externalRow) {
        // Each call runs the query again. externalRow may be null when there is no enclosing row,
        // and each parameter function receives it as is.
        return new SqlRowSet(
                sqlConnection.executeQuery(
                        selectQuery,
                        params.stream().collect(Collectors.toMap(
                                SqlSource.ParamInfo::getSqlParamName,
                                paramInfo -> paramInfo.getFromExternal()
                                        .apply(externalRow)))));
    }
}
