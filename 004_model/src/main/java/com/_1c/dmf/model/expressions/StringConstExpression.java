/*
 * Holds a non-null text constant whose string type takes its length from the text.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * A text constant; its length is that of the text.
 */
public final class StringConstExpression extends ConstExpression {

    private final String stringValue;

    StringConstExpression(String stringValue) {
        Preconditions.checkNotNull(stringValue, "stringValue must not be null");
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public DataTypeList getTypes() {
        // The length counts Java chars: "abc" gives 3, an empty text gives 0, and a character
        // outside the Basic Multilingual Plane counts as 2.
        return DataTypeList.typeList(DataType.string(stringValue.length(), false));
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(stringValue);
    }
}
