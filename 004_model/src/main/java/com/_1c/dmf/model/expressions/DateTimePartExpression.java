/*
 * Reads one ChronoField of a date expression, such as the month or the hour, as a number.
 * Expressions builds beginOfMonth, beginOfQuarter, beginOfYear and time from such parts. Both the
 * date and the field take part in equality through parts.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.List;

/**
 * One part of a date and time as a number, such as the month.
 */
public final class DateTimePartExpression extends Expression {

    private final Expression dateExpression;
    private final ChronoField part;

    DateTimePartExpression(Expression dateExpression, ChronoField part) {
        Preconditions.checkNotNull(dateExpression, "dateExpression must not be null");
        Preconditions.checkNotNull(part, "part must not be null");
        this.dateExpression = dateExpression;
        this.part = part;
    }

    public Expression getDateExpression() {
        return dateExpression;
    }

    public ChronoField getPart() {
        return part;
    }

    @Override
    public DataTypeList getTypes() {
        // The same numeric type is declared for every field, so a year and a millisecond share one
        // type.
        return DataTypeList.typeList(DataType.numeric(4));
    }

    @Override
    public boolean isNullable() {
        // A null date gives a nullable part, and a non-null date gives a non-null part.
        return dateExpression.isNullable();
    }

    @Override
    List<?> parts() {
        return Arrays.asList(dateExpression, part);
    }
}
