/*
 * A date and time constant. The value must not be null, the type is always dateTime and, as a
 * ConstExpression, the node is never nullable.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

/**
 * A date and time constant.
 */
public final class DateTimeConstExpression extends ConstExpression {

    private final LocalDateTime dateTimeValue;

    DateTimeConstExpression(LocalDateTime dateTimeValue) {
        Preconditions.checkNotNull(dateTimeValue, "dateTimeValue must not be null");
        this.dateTimeValue = dateTimeValue;
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.dateTime());
    }

    @Override
    List<?> parts() {
        // The LocalDateTime value alone makes the parts, so two constants are compared through
        // LocalDateTime.equals on their values.
        return Collections.singletonList(dateTimeValue);
    }
}
