/*
 * Checks the stored form of a type pattern. A full pattern comes back equal after serialize and
 * deserialize, and the reader tolerates unknown entries and extra trailing values. The second test
 * edits the text form by hand, using ValueStorageUtils to convert between bytes and text.
 */
package com._1c.dmf.v8.converters.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.v8.converters.common.TypeDomainPattern.BinaryQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.DateQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.NumericQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.StringQualifiers;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TypeDomainPatternUtilsTest {

    /**
     * A type id outside the built-in constants, which the pattern text holds as a bare UUID.
     */
    private static final UUID CATALOG = UUID.fromString("f5c65050-3bbb-11d5-b988-0050bae0a95d");

    @Test
    void storedPatternReadsBackEqual() {
        // Five type ids together with non-default numeric, string and date qualifiers.
        TypeDomainPattern pattern = new TypeDomainPattern(
                ImmutableSet.of(TypeDomainPattern.SCOM_CLSIDOF_NUMERIC_TYPE, TypeDomainPattern.SCOM_CLSIDOF_STRING_TYPE,
                        TypeDomainPattern.SCOM_CLSIDOF_DATE_TYPE, TypeDomainPattern.SCOM_CLSIDOF_BOOLEAN_TYPE, CATALOG),
                new NumericQualifiers(10, 2, true), new StringQualifiers(25, true),
                new DateQualifiers(EnumSet.of(DateFraction.DATE)), new BinaryQualifiers());

        assertEquals(pattern, TypeDomainPatternUtils.deserialize(TypeDomainPatternUtils.serialize(pattern)));
    }

    @Test
    void unknownEntriesAndTrailingValuesAreSkipped() {
        // An empty pattern is serialized only to obtain a valid text prefix; everything from the
        // Pattern entry onward is replaced.
        String empty = ValueStorageUtils.fromValueStorage(TypeDomainPatternUtils.serialize(new TypeDomainPattern(
                ImmutableSet.of(), new NumericQualifiers(), new StringQualifiers(), new DateQualifiers(),
                new BinaryQualifiers())));
        // The new Pattern entry holds three entries. The first is an unknown X entry whose nested
        // value has a quoted string containing a brace and a doubled quote. The second is an S
        // entry with a fourth, extra value. The third is a # entry holding CATALOG.
        String text = empty.substring(0, empty.indexOf("{\"Pattern\"")) + "\r\n"
                + "{\"Pattern\",\r\n{\"X\",{1,\"a}\"\"b\"},2},\r\n{\"S\", 10, 0, \"extra\"}, {\"#\",\r\n" + CATALOG + "}}\r\n}";

        TypeDomainPattern pattern = TypeDomainPatternUtils.deserialize(ValueStorageUtils.toValueStorage(text));

        // Only the S and # entries land in the type set, so the X entry is skipped whole,
        // including the brace inside its quotes.
        assertEquals(ImmutableSet.of(TypeDomainPattern.SCOM_CLSIDOF_STRING_TYPE, CATALOG), pattern.getTypeSet());
        // Length 10 and 0 read as false; the extra value after them is ignored.
        assertEquals(new StringQualifiers(10, false), pattern.getStringQualifiers());
    }
}
