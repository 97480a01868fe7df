/*
 * Describes padding a text at its start with a pad character up to a length. The result's string
 * type comes from that length alone, and nullability passes through from the padded text.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A text padded at its start with the given character up to the given length.
 */
public final class PadStartExpression extends Expression {

    private final Expression stringExpression;
    private final int length;
    private final char padChar;

    PadStartExpression(Expression stringExpression, int length, char padChar) {
        Preconditions.checkNotNull(stringExpression, "stringExpression must not be null");
        this.stringExpression = stringExpression;
        this.length = length;
        this.padChar = padChar;
    }

    public Expression getStringExpression() {
        return stringExpression;
    }

    public int getLength() {
        return length;
    }

    public char getPadChar() {
        return padChar;
    }

    @Override
    public DataTypeList getTypes() {
        // The operand's own string type plays no part: padding any text to 5 gives a string type
        // of length 5.
        return DataTypeList.typeList(DataType.string(length, false));
    }

    @Override
    public boolean isNullable() {
        // Padding turns no value into null, so the result is nullable just when the text is.
        return stringExpression.isNullable();
    }

    @Override
    List<?> parts() {
        // All three fields are listed, so the same text padded with '0' and with ' ' gives
        // different parts.
        return Arrays.asList(stringExpression, length, padChar);
    }
}
