/*
 * Holds a non-null decimal constant and gives it a NUMERIC type sized from the value itself. The
 * static typesOf counts the digits before and after the point, so the type matches the constant's
 * own digits rather than a fixed size.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * A number constant; its type has the digits of the value, e.g. NUMERIC(4, 2) for 12.34.
 */
public final class NumericConstExpression extends ConstExpression {

    private final BigDecimal numericValue;

    NumericConstExpression(BigDecimal numericValue) {
        Preconditions.checkNotNull(numericValue, "numericValue must not be null");
        this.numericValue = numericValue;
    }

    public BigDecimal getNumericValue() {
        return numericValue;
    }

    @Override
    public DataTypeList getTypes() {
        return typesOf(numericValue);
    }

    static DataTypeList typesOf(BigDecimal value) {
        // Digits after the point come from the scale; a negative scale, as in 1E+2, counts as
        // none.
        int precision = Math.max(value.scale(), 0);
        // Digits before the point: 12.34 has precision 4 and scale 2, so 2; 0.05 has precision 1
        // and scale 2, so 0 after clamping; 1E+2 has precision 1 and scale -2, so 3.
        int integerPart = Math.max(value.precision() - value.scale(), 0);
        // So 12.34 gives NUMERIC(4, 2), 0.05 gives NUMERIC(2, 2) and 1E+2 gives NUMERIC(3, 0); the
        // lower bound of 1 keeps the total digits positive.
        return DataTypeList.typeList(DataType.numeric(Math.max(integerPart + precision, 1), precision));
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(numericValue);
    }
}
