package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;

/**
 * The left string followed by the right one. Its length is the sum of both, and unlimited when
 * either is unlimited or no string.
 */
public final class ConcatExpression extends BinaryExpression {

    ConcatExpression(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public DataTypeList getTypes() {
        int left = length(getLeft());
        int right = length(getRight());
        return DataTypeList.typeList(DataType.string(left == 0 || right == 0 ? 0 : left + right, true));
    }

    private static int length(Expression expression) {
        DataTypeList types = expression.getTypes();
        return types.hasType(DataTypeKind.STRING) ? types.getType(DataTypeKind.STRING).getLength() : 0;
    }
}
