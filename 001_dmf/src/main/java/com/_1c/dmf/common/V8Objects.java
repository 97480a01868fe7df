/*
 * Gives the platform's values one equality and a matching hash: byte arrays compare by content,
 * two numbers compare after both become BigDecimal, and everything else uses equals. A byte array
 * against any other value falls through to Objects.equals.
 */
package com._1c.dmf.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Value equality of the platform's values: null-safe, byte arrays by content and numbers by value
 * (so 1, 1L and 1.00 are equal), and a hash code that agrees with it.
 */
public final class V8Objects
{
    private V8Objects()
    {
    }

    public static boolean valueEquals(@Nullable Object first, @Nullable Object second)
    {
        if (first instanceof byte[] && second instanceof byte[])
        {
            return Arrays.equals((byte[]) first, (byte[]) second);
        }
        if (first instanceof Number && second instanceof Number)
        {
            // compareTo ignores scale, so 1 and 1.00 compare equal where BigDecimal.equals would
            // not.
            return toBigDecimal((Number) first).compareTo(toBigDecimal((Number) second)) == 0;
        }
        return Objects.equals(first, second);
    }

    public static int valueHashCode(@Nullable Object value)
    {
        if (value instanceof byte[])
        {
            return Arrays.hashCode((byte[]) value);
        }
        if (value instanceof Number)
        {
            BigDecimal number = toBigDecimal((Number) value);
            // Every zero hashes to 0 whatever its scale. Other numbers are stripped first, so 1.00
            // and 1L both hash as 1.
            return number.signum() == 0 ? 0 : number.stripTrailingZeros().hashCode();
        }
        return Objects.hashCode(value);
    }

    private static BigDecimal toBigDecimal(Number number)
    {
        if (number instanceof BigDecimal)
        {
            return (BigDecimal) number;
        }
        if (number instanceof Double || number instanceof Float)
        {
            // valueOf goes through the double's decimal text, so 0.1 becomes 0.1 and not its long
            // binary expansion.
            return BigDecimal.valueOf(number.doubleValue());
        }
        return new BigDecimal(number.toString());
    }
}
