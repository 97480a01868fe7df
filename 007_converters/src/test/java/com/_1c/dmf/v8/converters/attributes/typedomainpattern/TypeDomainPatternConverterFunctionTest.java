/*
 * Checks that converting stored type-pattern bytes toward a target pattern merges the two
 * patterns' numeric qualifiers.
 */
package com._1c.dmf.v8.converters.attributes.typedomainpattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.v8.converters.common.TypeDomainPattern;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.BinaryQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.DateQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.NumericQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.StringQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPatternUtils;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

class TypeDomainPatternConverterFunctionTest {

    /**
     * A pattern that allows only the numeric type, with the given numeric qualifiers and default
     * string, date and binary qualifiers.
     */
    private static TypeDomainPattern number(NumericQualifiers qualifiers) {
        return new TypeDomainPattern(ImmutableSet.of(TypeDomainPattern.SCOM_CLSIDOF_NUMERIC_TYPE), qualifiers,
                new StringQualifiers(), new DateQualifiers(), new BinaryQualifiers());
    }

    @Test
    void aNumberKeepsTheTighterBoundsOfSourceAndTarget() {
        // The source allows 10 digits with 2 after the point, with the third flag false.
        byte[] source = TypeDomainPatternUtils.serialize(number(new NumericQualifiers(10, 2, false)));

        // The function takes its arguments as an Object array and returns bytes that deserialize
        // back into a pattern.
        byte[] converted = (byte[]) new TypeDomainPatternConverterFunction(number(new NumericQualifiers(8, 4, true)))
                .apply(new Object[] { source });

        // Expected values: length 8, the smaller of 10 and 8; precision 2, the smaller of 2 and 4;
        // and the flag true, as in the target.
        assertEquals(new NumericQualifiers(8, 2, true), TypeDomainPatternUtils.deserialize(converted).getNumericQualifiers());
    }
}
