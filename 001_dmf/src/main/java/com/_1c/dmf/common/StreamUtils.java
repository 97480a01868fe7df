package com._1c.dmf.common;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stream helpers.
 */
public final class StreamUtils
{
    private StreamUtils()
    {
    }

    /**
     * Pairs the elements of two lists by position. The shorter list is padded with null, so lists of
     * different length never pair up completely.
     */
    public static <A, B> Stream<Pair<A, B>> zip(List<? extends A> first, List<? extends B> second)
    {
        return IntStream.range(0, Math.max(first.size(), second.size()))
            .mapToObj(i -> Pair.<A, B>pair(
                i < first.size() ? first.get(i) : null,
                i < second.size() ? second.get(i) : null));
    }
}
