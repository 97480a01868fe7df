/*
 * Builds a date and time from seven value expressions, year through milliseconds. Every part is
 * required and null-checked. The result type is always dateTime, whatever the parts' types, and
 * the node is nullable when any part is. The parts list also feeds the nullability check, so its
 * order and content matter to both.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A date and time made of its seven parts.
 */
public final class DateTimeExpression extends Expression {

    private final Expression yearExpression;
    private final Expression monthExpression;
    private final Expression dayExpression;
    private final Expression hoursExpression;
    private final Expression minutesExpression;
    private final Expression secondsExpression;
    private final Expression millisecondsExpression;

    /**
     * The parts are positional. Swapping two arguments, such as month and day, gives a different
     * node without any error, because no part's type is checked.
     */
    DateTimeExpression(Expression yearExpression, Expression monthExpression, Expression dayExpression,
            Expression hoursExpression, Expression minutesExpression, Expression secondsExpression,
            Expression millisecondsExpression) {
        Preconditions.checkNotNull(yearExpression, "yearExpression must not be null");
        Preconditions.checkNotNull(monthExpression, "monthExpression must not be null");
        Preconditions.checkNotNull(dayExpression, "dayExpression must not be null");
        Preconditions.checkNotNull(hoursExpression, "hoursExpression must not be null");
        Preconditions.checkNotNull(minutesExpression, "minutesExpression must not be null");
        Preconditions.checkNotNull(secondsExpression, "secondsExpression must not be null");
        Preconditions.checkNotNull(millisecondsExpression, "millisecondsExpression must not be null");
        this.yearExpression = yearExpression;
        this.monthExpression = monthExpression;
        this.dayExpression = dayExpression;
        this.hoursExpression = hoursExpression;
        this.minutesExpression = minutesExpression;
        this.secondsExpression = secondsExpression;
        this.millisecondsExpression = millisecondsExpression;
    }

    public Expression getYearExpression() {
        return yearExpression;
    }

    public Expression getMonthExpression() {
        return monthExpression;
    }

    public Expression getDayExpression() {
        return dayExpression;
    }

    public Expression getHoursExpression() {
        return hoursExpression;
    }

    public Expression getMinutesExpression() {
        return minutesExpression;
    }

    public Expression getSecondsExpression() {
        return secondsExpression;
    }

    public Expression getMillisecondsExpression() {
        return millisecondsExpression;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.dateTime());
    }

    @Override
    public boolean isNullable() {
        // Each element of parts() is one of the seven non-null Expression fields, so the cast
        // holds. For example, a nullable day column with constant values for every other part
        // makes the whole node nullable.
        return parts().stream().anyMatch(part -> ((Expression) part).isNullable());
    }

    @Override
    List<?> parts() {
        // Adding a non-Expression setting here would break the cast in isNullable, so a setting of
        // that kind would need separate handling there.
        return Arrays.asList(yearExpression, monthExpression, dayExpression, hoursExpression, minutesExpression,
                secondsExpression, millisecondsExpression);
    }
}
