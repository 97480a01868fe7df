package com._1c.dmf.source;

import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.SelectOperator;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.function.Function;

/**
 * Результат sql запроса; значения строки читаются колонками {@link com._1c.dmf.source.columns.SqlColumn}.
 */
public class SqlSource extends Source {

    private final SelectOperator selectQuery;
    private final List<ParamInfo> params;

    SqlSource(SelectOperator selectQuery, List<ParamInfo> params) {
        this.selectQuery = selectQuery;
        this.params = params;
    }

    public SelectOperator getSelectQuery() {
        return selectQuery;
    }

    public List<ParamInfo> getParams() {
        return params;
    }

    /**
     * Значение именованного параметра запроса, вычисляемое по внешней строке.
     */
    public static class ParamInfo {

        private final String sqlParamName;
        private final Function<IRow, ConstantSqlExpression> fromExternal;

        /**
         * @param sqlParamName  имя параметра в запросе, не {@code null}
         * @param fromExternal  значение параметра по внешней строке (у источника верхнего уровня она
         *                      {@code null}); SQL NULL задается константой, а не {@code null}
         */
        public ParamInfo(String sqlParamName, Function<IRow, ConstantSqlExpression> fromExternal) {
            Preconditions.checkNotNull(sqlParamName, "sqlParamName must not be null");
            Preconditions.checkNotNull(fromExternal, "fromExternal must not be null");
            this.sqlParamName = sqlParamName;
            this.fromExternal = fromExternal;
        }

        public String getSqlParamName() {
            return sqlParamName;
        }

        public Function<IRow, ConstantSqlExpression> getFromExternal() {
            return fromExternal;
        }
    }
}
