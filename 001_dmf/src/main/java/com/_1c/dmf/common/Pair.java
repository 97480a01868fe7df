package com._1c.dmf.common;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * An immutable pair of two values, either of which may be null.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public final class Pair<A, B>
{
    private final A first;
    private final B second;

    private Pair(@Nullable A first, @Nullable B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> pair(@Nullable A first, @Nullable B second)
    {
        return new Pair<>(first, second);
    }

    @Nullable
    public A getFirst()
    {
        return first;
    }

    @Nullable
    public B getSecond()
    {
        return second;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Pair))
        {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, second);
    }

}
