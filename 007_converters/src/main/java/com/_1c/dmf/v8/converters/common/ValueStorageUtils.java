/*
 * Wraps UTF-8 text in a value-storage byte layout and unwraps it again: two marker bytes, an
 * 8-byte little-endian length, a UTF-8 byte order mark, then the text.
 */
package com._1c.dmf.v8.converters.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.ByteOrderMark;

public class ValueStorageUtils {

    private static final byte[] COMPACT_STORAGE_SIGN = new byte[] {1, 1};
    private static final byte[] BYTE_ORDER_MARK = ByteOrderMark.UTF_8.getBytes();

    public static byte[] toValueStorage(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        byte[] length = ByteBuffer.allocate(Long.BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BYTE_ORDER_MARK.length + bytes.length).array();

        // For "ab" the result is 2 + 8 + 3 + 2 = 15 bytes, with the length field holding 5, the
        // mark plus the text.
        return ByteBuffer.allocate(COMPACT_STORAGE_SIGN.length + length.length + BYTE_ORDER_MARK.length + bytes.length)
            .put(COMPACT_STORAGE_SIGN)
            .put(length)
            .put(BYTE_ORDER_MARK)
            .put(bytes)
            .array();
    }

    public static String fromValueStorage(byte[] valueStorage) {
        ByteBuffer bb = ByteBuffer.wrap(valueStorage);

        checkArray(bb, COMPACT_STORAGE_SIGN);

        // пропустить длину данных
        bb.getLong();

        checkArray(bb, BYTE_ORDER_MARK);

        return StandardCharsets.UTF_8.decode(bb).toString();
    }

    public static void checkArray(ByteBuffer bb, byte[] array) {
        for (byte b : array) {
            byte current = bb.get();
            if (current != b) {
                // The reported position is one less than the buffer's, since get has already moved
                // past the mismatched byte.
                throw new V8SerializationException(IMessagesList.Messages.invalid_value_storage_byte_array(
                    bb.position() - 1, b, current));
            }
        }
    }
}
