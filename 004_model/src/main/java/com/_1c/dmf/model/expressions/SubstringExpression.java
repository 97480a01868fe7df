/*
 * Describes taking part of a text from a 0-based start position for a given length. The result
 * type comes from that length and not from the operand's type, and nullability comes from the
 * operand.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * At most length characters of a text, from the 0-based start position on.
 */
public final class SubstringExpression extends Expression {

    private final Expression expression;
    private final int startPosition;
    private final int length;

    SubstringExpression(Expression expression, int startPosition, int length) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        this.expression = expression;
        this.startPosition = startPosition;
        this.length = length;
    }

    public Expression getExpression() {
        return expression;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getLength() {
        return length;
    }

    @Override
    public DataTypeList getTypes() {
        // The type uses the requested length, not what is left after startPosition: taking 10
        // characters from a 3-character text is still typed with length 10.
        return DataTypeList.typeList(DataType.string(length, true));
    }

    @Override
    public boolean isNullable() {
        // Cutting a text adds no null, so the result is nullable just where the text is.
        return expression.isNullable();
    }

    @Override
    List<?> parts() {
        // Start and length are both listed, so cuts of one text at different places give different
        // parts.
        return Arrays.asList(expression, startPosition, length);
    }
}
