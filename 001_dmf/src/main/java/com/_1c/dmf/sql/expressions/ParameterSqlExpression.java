package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

/**
 * Именованный параметр запроса; значение передается при выполнении запроса.
 */
public class ParameterSqlExpression extends SqlExpression {

    private final String name;

    ParameterSqlExpression(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
