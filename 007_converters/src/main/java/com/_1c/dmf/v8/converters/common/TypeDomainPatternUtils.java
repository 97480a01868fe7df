/*
 * Converts a TypeDomainPattern to and from value-storage bytes, writing or reading it as text list
 * streams through ValueStorageUtils.
 */
package com._1c.dmf.v8.converters.common;

import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.text.TextListInStream;
import com._1c.v8.core.streams.text.TextListOutStream;

import java.io.StringReader;
import java.io.StringWriter;

public class TypeDomainPatternUtils {

    public static TypeDomainPattern deserialize(byte[] bytes) {
        // The bytes are unwrapped into text first, then parsed as a text list stream.
        try (StringReader sr = new StringReader(ValueStorageUtils.fromValueStorage(bytes));
             IListInStream lis = new TextListInStream(sr)) {
            return TypeDomainPattern.deserialize(lis);
        }
    }

    public static byte[] serialize(TypeDomainPattern typeDomainPattern) {
        StringWriter sw = new StringWriter();

        // Elements are separated by "\r\n" in the text written out.
        try (IListOutStream los = new TextListOutStream(sw, "\r\n")) {
            typeDomainPattern.serialize(los);
            return ValueStorageUtils.toValueStorage(sw.toString());
        }
    }
}
