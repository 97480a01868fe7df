/*
 * A constant byte string. Its type is a fixed binary type as long as the array, and its parts give
 * the bytes as hex text.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.util.Collections;
import java.util.List;

/**
 * Fixed bytes. The array is kept as given, not copied.
 */
public final class BinaryConstExpression extends ConstExpression {

    private final byte[] binaryValue;

    BinaryConstExpression(byte[] binaryValue) {
        Preconditions.checkNotNull(binaryValue, "binaryValue must not be null");
        this.binaryValue = binaryValue;
    }

    /**
     * Returns the stored array itself, so writing to it changes this constant's value, its type
     * length source and its hex parts.
     */
    public byte[] getBinaryValue() {
        return binaryValue;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.binary(binaryValue.length, false));
    }

    /**
     * Compared by content, as hex text.
     */
    @Override
    List<?> parts() {
        // Guava's base16 writes upper-case hex, so the bytes 0x0A, 0xFF give "0AFF".
        return Collections.singletonList(BaseEncoding.base16().encode(binaryValue));
    }
}
