package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlOperator;

import java.util.List;

/**
 * Обновление строк целевой таблицы значениями из источника {@code from}, в который она входит с тем же
 * именем и псевдонимом.
 */
public class UpdateOperator extends SqlOperator {

    private final TableReference target;
    private final List<Assignment> assignments;
    private final FromClause from;

    UpdateOperator(TableReference target, List<Assignment> assignments, FromClause from) {
        this.target = target;
        this.assignments = assignments;
        this.from = from;
    }

    public TableReference getTarget() {
        return target;
    }

    public List<Assignment> getAssignments() {
        return assignments;
    }

    public FromClause getFrom() {
        return from;
    }
}
